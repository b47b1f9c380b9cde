// inline_iframe.js: loads a linked page through the hidden frame "buffer"
function loadBuffer(url) {
  document.getElementsByName('buffer')[0].contentWindow.location.replace(url);
}

function bufferLoaded() {
  if (inlineId == null) return; // about:blank: no link waits
  var id = inlineId;
  inlineId = null;
  insertBody(id, this.contentWindow.document.body);
}
