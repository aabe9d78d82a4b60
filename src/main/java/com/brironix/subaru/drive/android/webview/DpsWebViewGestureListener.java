package com.brironix.subaru.drive.android.webview;

import android.view.MotionEvent;
import android.view.View;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.analytics.TrackerService;
import com.brironix.subaru.drive.android.analytics.UrlDestination;
import com.brironix.subaru.drive.android.content.overlays.web.WebOverlayView;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.foliomodel.WebviewOverlay;
import com.brironix.subaru.drive.android.foliomodel.parser.OverlayType;
import com.brironix.subaru.drive.android.folioview.gesture.OnGestureListener;
import com.brironix.subaru.drive.android.utils.UriUtils;

import javax.inject.Inject;

/**
 * Listener to pick up events from the {@link DpsAbstractWebView}.
 */
public class DpsWebViewGestureListener extends OnGestureListener.SimpleOnGestureListener {

  // ---------------------------------------------------------------------------------------------
  // ATTRIBUTES
  // ---------------------------------------------------------------------------------------------

  // ------------------------------------------------------------------------------------ INJECTED
  @Inject
  TrackerService _trackerService;

  // -------------------------------------------------------------------------------------- INSTANCE
  private final DpsAbstractWebView _dpsWebView;

  // ---------------------------------------------------------------------------------------------
  // CONSTRUCTOR
  // ---------------------------------------------------------------------------------------------

  DpsWebViewGestureListener(DpsAbstractWebView dpsWebView) {
    _dpsWebView = dpsWebView;
    // Injection runs in the constructor, so _trackerService is set as soon as the listener exists.
    MainApplication.getApplication().getApplicationGraph().inject(this);
  }

  // ---------------------------------------------------------------------------------------------
  // EVENT HANDLING
  // ---------------------------------------------------------------------------------------------

  @Override
  public boolean onDown(MotionEvent event) {

    // Only WebOverlayView instances are tracked, and the tracker is started on every down event.
    if(_dpsWebView instanceof WebOverlayView) {
      ((WebOverlayView)_dpsWebView).getTracker().trackStart(false);
    }

    /* The event is always consumed while this web view is not visible. Otherwise it is only
     * consumed if user interaction is enabled.
     */
    return _dpsWebView.getVisibility() != View.VISIBLE || _dpsWebView.isUserInteractionEnabled();
  }

  /**
   * Loads the content of a web view that is not visible yet.
   *
   * @param e : The recognized {@link MotionEvent}
   * @return {@code true}, if the webView was not visible. Otherwise {@code false}.
   */
  @Override
  public boolean onSingleTapConfirmed(MotionEvent e) {
    // Returns true whenever the view is hidden, even if loadContent fails. A click is tracked only
    // when loading succeeded, the view is a WebOverlayView and its overlay URI is http. A visible
    // view never consumes the tap.
    if (_dpsWebView.getVisibility() != View.VISIBLE) {
      if (_dpsWebView.loadContent() && _dpsWebView instanceof WebOverlayView) {
        // Track the click on http overlays
        WebviewOverlay overlay = ((WebOverlayView) _dpsWebView).getFolioOverlay();
        if (UriUtils.isHttpUri(overlay.uri)) {
          _trackerService
              .trackURLClicks(overlay.uri.toString(), UrlDestination.IN_WEB_VIEWER, overlay.id,
                  OverlayType.WEBVIEW);
        }
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * Logs the requested scroll distance and allows all of it.
   *
   * @param dist whishing vector for the location to scroll to
   * @return consumed by the receiver vector.
   */
  @Override
  public OnGestureListener.Vector2D allowScroll(OnGestureListener.Vector2D dist) {
    // The vector is returned unchanged, so scrolling is never limited here.
    DpsLog.d(DpsLogCategory.WEBVIEW, "WebOverlayView allowScroll [%d, %d]", dist.x, dist.y);
    return dist;
  }
}
