// inline_.js: the two functions that a converted page calls
var inlineId = null; // the span whose link waits for the buffer

function init(id) {
  inlineId = (id == '') ? null : id;
  document.getElementsByName('buffer')[0].onload = bufferLoaded;
}

function inline(id, url, text) {
  var loupe = document.getElementById('loupe');
  loupe.textContent = text;
  loupe.style.visibility = 'visible';
  inlineId = id;
  loadBuffer(url);
}
