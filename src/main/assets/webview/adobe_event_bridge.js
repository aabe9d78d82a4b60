/* Reports the page's touch events to the viewer through window._adobedps_native_overlay.jsEvent(type,
   x, y, duration, count, consumed), x and y in device pixels relative to the web view, so the viewer
   can tell whether a gesture belongs to the page or to the issue. */
(function () {
	var IS_API_15 = VALUE_FROM_JAVA__IS_API_15;
	var state = window._adobedps = window._adobedps || {};
	if (state.bridge) {
		return;
	}
	state.bridge = true;

	function report(e) {
		var overlay = window._adobedps_native_overlay;
		var touch = e.changedTouches && e.changedTouches[0];
		if (!overlay || !touch) {
			return;
		}
		if (e.type === 'touchstart' && !state.early && e.touches.length === 1) {
			state.start = Date.now();
			state.consumed = false;
			state.lastX = touch.clientX;
			state.lastY = touch.clientY;
		}
		var ratio = window.devicePixelRatio || 1;
		var consumed = state.consumed || e.defaultPrevented;
		if (e.type === 'touchmove') {
			var dx = state.lastX - touch.clientX, dy = state.lastY - touch.clientY;
			state.lastX = touch.clientX;
			state.lastY = touch.clientY;
			if (!consumed && state.canScrollElement) {
				consumed = state.canScrollElement(e.target, dx, dy);
			}
			if (!consumed && IS_API_15) {
				var root = document.documentElement;
				consumed = overlay.api15CanScroll(Math.round(window.pageXOffset * ratio), Math.round(window.pageYOffset * ratio),
					Math.round((root.scrollWidth - window.innerWidth) * ratio), Math.round((root.scrollHeight - window.innerHeight) * ratio));
			}
		}
		overlay.jsEvent(e.type, Math.round(touch.clientX * ratio), Math.round(touch.clientY * ratio),
			Date.now() - state.start, e.touches.length || e.changedTouches.length, !!consumed);
	}

	var types = ['touchstart', 'touchmove', 'touchend', 'touchcancel', 'touchleave'];
	for (var i = 0; i < types.length; i++) {
		window.addEventListener(types[i], report, false);
	}
})();
