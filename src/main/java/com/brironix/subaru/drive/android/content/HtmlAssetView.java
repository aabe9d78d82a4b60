/*
 * Shows an asset's URI in a web view that scales its content to fit, and passes scroll offsets and
 * a one-time content-height report to an optional analytics controller. The constructor sets
 * base-class fields, takes a lifecycle delegate from the injected factory and registers the view
 * as a visibility blocker on that delegate. Anchor navigation runs JavaScript on the UI thread and
 * picks the call by platform level.
 */
package com.brironix.subaru.drive.android.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;

import com.brironix.subaru.drive.android.analytics.AnalyticsFolioController;
import com.brironix.subaru.drive.android.content.delegates.ContentLifecycleDelegateFactory;
import com.brironix.subaru.drive.android.foliomodel.Asset;
import com.brironix.subaru.drive.android.signal.SignalFactory;
import com.brironix.subaru.drive.android.utils.ActivityLifecycleService;
import com.brironix.subaru.drive.android.utils.NetworkUtils;
import com.brironix.subaru.drive.android.utils.concurrent.CalledFromWrongThreadException;
import com.brironix.subaru.drive.android.utils.concurrent.ThreadUtils;
import com.brironix.subaru.drive.android.webview.DpsAbstractWebView;

import org.json.JSONObject;

import javax.inject.Inject;

/**
 * A web view that shows an HTML asset and reports scrolling and content height
 * to an analytics tracker.
 * 
 */
@SuppressLint("SetJavaScriptEnabled")
public class HtmlAssetView extends DpsAbstractWebView implements IScalableContent {
	private final Asset _asset;
	private final LoadPriority.ContentType _contentType;
	private boolean _shouldNotifyContentHeightChanges;
	private AnalyticsFolioController _analyticsContentTracker;
	
	@Inject ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;
	@Inject NetworkUtils _networkUtils;
	@Inject ThreadUtils _threadUtils;
	
	public HtmlAssetView(Context context, Asset asset, LoadPriority.ContentType contentType, final String namedAnchor,
			boolean readingApiEnabled, SignalFactory signalFactory, ActivityLifecycleService service) {
		super(context, "HTMLArticle", service);
		
		// The asset and its size must both be present; the size is checked only here.
		if (asset == null) {
			throw new IllegalArgumentException("Asset is null");
		}
		if (asset.size == null) {
			throw new IllegalArgumentException("Asset size is null");
		}
		
		_asset = asset;
		_contentType = contentType;
		_namedAnchor.set(namedAnchor);
		_uri = _asset.uri;
		
		_scaleContentToFit = true;
		_useTransparentBackground = false;
		_userInteractionEnabled = true;
		
		// Uses the injected factory, so injection must already have happened when this line runs.
		_lifecycleDelegate = _contentLifecycleDelegateFactory.createHtmlAssetLifecycleDelegate(this, _contentType, signalFactory);
		// The view stays blocked until this same object is removed as a blocker.
		_lifecycleDelegate.addVisibilityBlocker(this);
		
		setReadingApiEnabled(readingApiEnabled);
	}

	@Override
	public void setViewportWhenScaled(Rect viewportRect, boolean calculateRect) {}
	
	/**
	 * A null anchor is quoted as the text null, because String.valueOf maps null to that string.
	 */
	@SuppressLint("NewApi")
	public void navToNamedAnchor(final String namedAnchor) {
		if (!_threadUtils.isMainThread()) {
			throw new CalledFromWrongThreadException("Must be called on main/ui thread");
		}

		// The anchor is emitted as an escaped JavaScript string literal.
		final String javaScript = "window.location.hash=" + JSONObject.quote(String.valueOf(namedAnchor)) + ";";
		
		// evaluateJavascript exists only from KitKat on, so older releases run the script as a
		// javascript: URL.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			loadUrl("javascript:" + javaScript);
		} else {
			evaluateJavascript(javaScript, null);
		}
	}
	
	/**
	 * Passing true asks for one height report on a later invalidate.
	 */
	public void setAnalyticsContentTracker(AnalyticsFolioController contentTracker, boolean notifyContentHeightChanges) {
		_analyticsContentTracker = contentTracker;
		_shouldNotifyContentHeightChanges = notifyContentHeightChanges;
	}
	
	@Override
	public void invalidate() {
		super.invalidate();
		
		// Reports only when both heights are positive, then clears the flag; for example, a
		// content height of 0 during loading skips the report, which is retried on the next
		// invalidate.
		if (_analyticsContentTracker != null && _shouldNotifyContentHeightChanges) {
			final int contentHeightPixels = getContentHeight();
			final int viewHeightPixels = getHeight();
			
			if (contentHeightPixels > 0 && viewHeightPixels > 0) {
				_shouldNotifyContentHeightChanges = false;
				
				_analyticsContentTracker.htmlContentHeightUpdated(contentHeightPixels, viewHeightPixels);
			}
		}
	}
	
	@Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		
		if (_analyticsContentTracker != null) {
			// Only the new vertical offset is passed on.
			_analyticsContentTracker.markPageViewedForHtmlContent(t);
		}
    }
	
	/**
	 * Stops both scroll and height reporting until a tracker is set again.
	 */
	public void detachAnalyticsContentTracker() {
		_analyticsContentTracker = null;
		_shouldNotifyContentHeightChanges = false;
	}
}
