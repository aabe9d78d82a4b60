/*
 * Holds app-wide viewing state for the open folio: the folio itself, its anchor scale, the
 * orientation, a cache of per-overlay view models and the video shown fullscreen. Switching folios
 * goes through setCurrentFolio, which notifies the binding service, drops listeners and cached
 * overlay view models tied to the old folio, and then dispatches a change signal. Plain state is
 * guarded by this object's monitor. The overlay cache has its own lock, so getOverlay never takes
 * this object's monitor.
 */
package com.brironix.subaru.drive.android.folioview.model;

import com.brironix.subaru.drive.android.content.overlays.binding.OverlayBindingActionService;
import com.brironix.subaru.drive.android.foliomodel.Overlay;
import com.brironix.subaru.drive.android.foliomodel.SupportedOrientations;
import com.brironix.subaru.drive.android.foliomodel.VideoOverlay;
import com.brironix.subaru.drive.android.model.Article;
import com.brironix.subaru.drive.android.model.Folio;
import com.brironix.subaru.drive.android.model.Orientation;
import com.brironix.subaru.drive.android.signal.ChangeSignalMessage;
import com.brironix.subaru.drive.android.signal.SignalFactory;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioViewModel {
	private volatile Folio _currentFolio = null;
	private volatile float _currentFolioAnchorScale = 1.0f;
	private volatile Orientation _currentOrientation = null;

	/**
	 * Keyed by the Overlay model object; filled lazily by getOverlay and emptied only when the
	 * folio actually changes.
	 */
	private final Map<Overlay, ContentViewModel<?>> _currentOverlays = new HashMap<>();
	private VideoOverlayViewModel _fullscreenVideoOverlay = null;

	// _currentFolioChangedSignal is only dispatched when setting the current folio
	// to a different one than before (setting the same folio again
	// *won't* trigger this signal).
	private SignalFactory.SignalImpl<ChangeSignalMessage<Folio>> _currentFolioChangedSignal = null;
	private OverlayBindingActionService _bindingService;

	@Inject
	public FolioViewModel(OverlayBindingActionService bindingService, SignalFactory signalFactory) {
		_bindingService = bindingService;

		_currentFolioChangedSignal = signalFactory.createSignal();
	}

	public synchronized void setCurrentFolio(Folio newFolio) {
		_bindingService.setCurrentFolio(newFolio);

		// Remove all signal listeners from the current folio and its articles
		synchronized (_currentOverlays) {
			// Listeners and cache are dropped only on a real change away from a non-null folio;
			// setting the same folio again, or the first folio after null, leaves them intact.
			if (_currentFolio != null && _currentFolio != newFolio) {
				_currentFolio.getScrollPositionChangedSignal().removeAll();
				for (Article article : _currentFolio.getArticles()) {
					article.getScrollPositionChangedSignal().removeAll();
				}
				_currentOverlays.clear();
			}
		}

		// Setup signal, and set new current folio
		ChangeSignalMessage<Folio> changedMessage = null;

		// The message is built before the field is overwritten so it can carry the old folio;
		// going from folio A to B yields (A, B), while A to A yields no message.
		if (_currentFolio != newFolio)
			changedMessage = new ChangeSignalMessage<>(_currentFolio, newFolio, this);

		_currentFolio = newFolio;
		// The scale resets on every call, even when the same folio is set again.
		_currentFolioAnchorScale = 1.0f;

		// Dispatch happens while this object's monitor is still held, so listeners run inside the
		// synchronized call.
		if (changedMessage != null)
			_currentFolioChangedSignal.dispatch(changedMessage);
	}

	public synchronized Folio getCurrentFolio() {
		return _currentFolio;
	}

	public synchronized void setCurrentFolioAnchorScale(float toScale) {
		_currentFolioAnchorScale = toScale;
	}

	public synchronized float getCurrentFolioAnchorScale() {
		return _currentFolioAnchorScale;
	}

	public synchronized void setCurrentOrientation(Orientation orientation) {
		_currentOrientation = orientation;
	}

	public synchronized Orientation getCurrentOrientation() {
		return _currentOrientation;
	}

	public ContentViewModel<?> getOverlay(Overlay overlay, Article article) {
		synchronized (_currentOverlays) {
			ContentViewModel result = _currentOverlays.get(overlay);

			// Only VideoOverlay gets a view model; for any other overlay type the method returns
			// null and caches nothing. The article is used only when the entry is first created,
			// and later calls return the cached model with its original article.
			if (result == null) {
				if (overlay instanceof VideoOverlay) {
					result = new VideoOverlayViewModel((VideoOverlay) overlay, article);
					_currentOverlays.put(overlay, result);
				}
			}

			return result;
		}
	}

	public synchronized void setFullscreenVideoOverlay(VideoOverlayViewModel vo) {
		_fullscreenVideoOverlay = vo;
	}

	public synchronized VideoOverlayViewModel getFullscreenVideoOverlay() {
		return _fullscreenVideoOverlay;
	}

	/**
	 * Reads the field without the monitor and requires a current folio to have been set.
	 */
	public SupportedOrientations getOrientationToRequest() {
		return _currentFolio.getSupportedOrientations();
	}

	public SignalFactory.SignalImpl<ChangeSignalMessage<Folio>> getCurrentFolioChangedSignal() {
		return _currentFolioChangedSignal;
	}
}
