/* Injected when a page starts loading, before its own scripts: keeps the state of the current touch
   gesture and notes when the page calls preventDefault on a touch event (the page consumes it). */
(function () {
	var state = window._adobedps = window._adobedps || {};
	if (state.early) {
		return;
	}
	state.early = true;
	state.start = 0;
	state.consumed = false;
	var preventDefault = Event.prototype.preventDefault;
	Event.prototype.preventDefault = function () {
		if (this.type && this.type.indexOf('touch') === 0) {
			state.consumed = true;
		}
		return preventDefault.apply(this, arguments);
	};
	window.addEventListener('touchstart', function (e) {
		if (e.touches.length === 1) {
			state.start = Date.now();
			state.consumed = false;
			state.lastX = e.touches[0].clientX;
			state.lastY = e.touches[0].clientY;
		}
	}, true);
})();
