// Halaman chat: usap ke kanan yang dimulai dekat tepi kiri = kembali (history.back()).
(function () {
  if (window.__fvGeser) return;
  window.__fvGeser = true;
  var x0 = null, y0 = 0;
  document.addEventListener('touchstart', function (e) {
    var t = e.touches[0];
    x0 = t.clientX < 32 ? t.clientX : null;
    y0 = t.clientY;
  }, { passive: true });
  document.addEventListener('touchend', function (e) {
    if (x0 === null) return;
    var t = e.changedTouches[0];
    if (t.clientX - x0 > 80 && Math.abs(t.clientY - y0) < 60) history.back();
    x0 = null;
  }, { passive: true });
})();
