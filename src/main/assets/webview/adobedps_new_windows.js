/* Sends links that ask for a new window (window.open, target="_blank" or a named target) to the
   viewer through window._adobedps_native_overlay.openInNewWindow(link). */
(function () {
	var state = window._adobedps = window._adobedps || {};
	var overlay = window._adobedps_native_overlay;
	if (!overlay || state.newWindows) {
		return;
	}
	state.newWindows = true;

	function absolute(link) {
		var a = document.createElement('a');
		a.href = link;
		return a.href;
	}

	window.open = function (link) {
		if (link) {
			overlay.openInNewWindow(absolute(String(link)));
		}
		return null;
	};

	document.addEventListener('click', function (e) {
		for (var el = e.target; el && el !== document; el = el.parentNode) {
			if (el.tagName === 'A' && el.href) {
				var target = (el.getAttribute('target') || '').toLowerCase();
				if (target && target !== '_self' && target !== '_parent' && target !== '_top') {
					e.preventDefault();
					overlay.openInNewWindow(el.href);
				}
				return;
			}
		}
	}, true);
})();
