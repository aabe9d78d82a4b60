/* Walks up the DOM from a touched element: a move is the page's own when an element on the way can
   still scroll in the direction of the move (dx, dy: content offset change in CSS pixels). */
(function () {
	var state = window._adobedps = window._adobedps || {};
	if (state.canScrollElement) {
		return;
	}

	function scrolls(style) {
		return style === 'auto' || style === 'scroll';
	}

	state.canScrollElement = function (element, dx, dy) {
		for (var el = element; el && el.nodeType === 1 && el !== document.documentElement && el !== document.body; el = el.parentNode) {
			var style = window.getComputedStyle(el);
			if (Math.abs(dx) >= Math.abs(dy)) {
				if (scrolls(style.overflowX) && el.scrollWidth > el.clientWidth
						&& (dx > 0 ? el.scrollLeft + el.clientWidth < el.scrollWidth : el.scrollLeft > 0)) {
					return true;
				}
			} else if (scrolls(style.overflowY) && el.scrollHeight > el.clientHeight
					&& (dy > 0 ? el.scrollTop + el.clientHeight < el.scrollHeight : el.scrollTop > 0)) {
				return true;
			}
		}
		return false;
	};
})();
