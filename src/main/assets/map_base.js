// Shared by the app's two map pages: a plain drawn map, with no tiles, of a view centred on
// view.lat / view.lng that shows view.spanLat degrees from top to bottom.
function PlainMap(canvas, view) {
  var ctx = canvas.getContext('2d');

  function size() {
    return { w: canvas.clientWidth || window.innerWidth || 300,
             h: canvas.clientHeight || window.innerHeight || 300 };
  }
  function pxPerDegLat() { return size().h / view.spanLat; }
  function pxPerDegLng() { return pxPerDegLat() * Math.cos(view.lat * Math.PI / 180); }
  function toPx(lat, lng) {
    var s = size();
    return { x: s.w / 2 + (lng - view.lng) * pxPerDegLng(),
             y: s.h / 2 - (lat - view.lat) * pxPerDegLat() };
  }
  function toLatLng(x, y) {
    var s = size();
    return { lat: view.lat - (y - s.h / 2) / pxPerDegLat(),
             lng: view.lng + (x - s.w / 2) / pxPerDegLng() };
  }
  function gridStep() {
    var steps = [0.001, 0.002, 0.005, 0.01, 0.02, 0.05, 0.1, 0.2, 0.5];
    for (var i = 0; i < steps.length; i++) {
      if (view.spanLat / steps[i] <= 12) return steps[i];
    }
    return 1;
  }

  // Clears the canvas, draws the grid (with coordinate labels when asked) and a cross at
  // cross.lat / cross.lng in cross.color.
  function drawBase(labels, cross) {
    var s = size();
    var dpr = window.devicePixelRatio || 1;
    if (canvas.width !== Math.round(s.w * dpr) || canvas.height !== Math.round(s.h * dpr)) {
      canvas.width = Math.round(s.w * dpr);
      canvas.height = Math.round(s.h * dpr);
    }
    ctx.setTransform(dpr, 0, 0, dpr, 0, 0);
    ctx.fillStyle = '#EEF5EC';
    ctx.fillRect(0, 0, s.w, s.h);

    var step = gridStep();
    var tl = toLatLng(0, 0), br = toLatLng(s.w, s.h);
    ctx.strokeStyle = '#CFE0CC';
    ctx.lineWidth = 1;
    ctx.fillStyle = '#64748B';
    ctx.font = '10px sans-serif';
    var lng0 = Math.floor(tl.lng / step) * step;
    var labelEnd = -Infinity; // right edge of the last longitude label; one that would overlap it is skipped
    for (var lng = lng0; lng <= br.lng + step; lng += step) {
      var px = toPx(view.lat, lng).x;
      ctx.beginPath(); ctx.moveTo(px, 0); ctx.lineTo(px, s.h); ctx.stroke();
      var text = lng.toFixed(3);
      if (labels && px + 2 >= labelEnd) {
        ctx.fillText(text, px + 2, 12);
        labelEnd = px + 2 + ctx.measureText(text).width + 4;
      }
    }
    var lat0 = Math.floor(br.lat / step) * step;
    for (var lat = lat0; lat <= tl.lat + step; lat += step) {
      var py = toPx(lat, view.lng).y;
      ctx.beginPath(); ctx.moveTo(0, py); ctx.lineTo(s.w, py); ctx.stroke();
      if (labels) ctx.fillText(lat.toFixed(3), 2, py - 2);
    }

    var c = toPx(cross.lat, cross.lng);
    ctx.strokeStyle = cross.color;
    ctx.lineWidth = 2;
    ctx.beginPath();
    ctx.moveTo(c.x - 8, c.y); ctx.lineTo(c.x + 8, c.y);
    ctx.moveTo(c.x, c.y - 8); ctx.lineTo(c.x, c.y + 8);
    ctx.stroke();
    return c;
  }

  return { ctx: ctx, size: size, toPx: toPx, toLatLng: toLatLng, drawBase: drawBase };
}
