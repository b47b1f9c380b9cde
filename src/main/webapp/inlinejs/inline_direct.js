// inline_direct.js: puts the body of a loaded page into the span of its link
function insertBody(id, body) {
  var block = document.getElementById('inline' + id);
  if (block == null) {
    block = document.createElement('div');
    block.id = 'inline' + id;
    block.className = 'inline';
    document.getElementById(id).appendChild(block);
  }
  block.innerHTML = body.innerHTML;
  document.getElementById('loupe').style.visibility = 'hidden';
}
