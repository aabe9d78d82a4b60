/*
 * Shows a page inside the app in a WebView and puts a custom navigation bar in the activity's
 * action bar. The bar has back, forward, reload-or-cancel and open-externally buttons. The
 * constructor pulls the three @Inject fields from the application graph. onCreateView builds the
 * view tree once, loads the URL from the activity's intent, and hands back the same cached tree on
 * later calls. A WebChromeClient feeds load progress into updateProgress and
 * updateNavigationButtons, which keeps the progress bar, the reload/cancel icon and the enabled
 * state of back and forward in step with the WebView. Pause, resume and destroy are passed on to
 * the WebView.
 */
package com.brironix.subaru.drive.android.webview;

import android.app.ActionBar;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.adobe.widget.ProgressBar;
import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.R;
import com.brironix.subaru.drive.android.utils.ExternalIntentHandler;
import com.brironix.subaru.drive.android.web.WebViewUtils;

import javax.inject.Inject;

public class InAppBrowserFragment extends Fragment {

    @Inject
    WebViewUtils _webViewUtils;

    @Inject
    ExternalIntentHandler _externalIntentHandler;

    @Inject
    WebViewClientFactory _webViewClientFactory;

    /**
     * The root view is kept across onCreateView calls, so the WebView, its page and its history
     * survive when the fragment's view is recreated.
     */
    private ViewGroup _containerView = null;
    private WebView _webView = null;
    private ProgressBar _progressBar = null;
    private ImageButton _backButton = null;
    private ImageButton _forwardButton = null;
    private ImageButton _cancelRefreshButton = null;
    private ImageButton _externalButton = null;

    /**
     * The URL is read only when the view is first built, and it is used only for that first load.
     */
    private String _url = null;


    public InAppBrowserFragment() {
        // The injection runs in the constructor, so the three @Inject fields are already set by
        // the time onCreateView uses them.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }


    @Override
    public void onDestroy() {
        // Loading a blank page stops the current page before the fragment goes away. _webView is
        // null if onCreateView never ran.
        if (_webView != null) {
            _webView.loadUrl("about:blank");
        }
        super.onDestroy();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup ret = null;

        // Reuse path: a view can have only one parent, so the cached tree is removed from its old
        // container before it is returned for the new one.
        if (_containerView != null) {
            if (_containerView.getParent() instanceof ViewGroup) {
                ((ViewGroup) _containerView.getParent()).removeView(_containerView);
            }

            // The nav bar is inflated again on every call, because the action bar belongs to the
            // activity and has to be set up again for this view.
            updateActionBar(inflater);

            ret = _containerView;
        } else {
            // Inflating with a null root leaves the tree unattached, and the fragment manager adds
            // the returned view itself.
            _containerView = (ViewGroup) inflater.inflate(R.layout.fragment_inappbrowser, null);
            _webView = (WebView) _containerView.findViewById(R.id.inappbrowserfragment_webview);
            _progressBar = (ProgressBar) _containerView.findViewById(R.id.inappbrowserfragment_webview_progressbar);

            updateActionBar(inflater);

            // The settings below run after the shared viewer config, so any option that both set
            // ends up with the value given here.
            _webViewUtils.applyViewerConfig(_webView);

            _webView.getSettings().setLoadWithOverviewMode(true);
            _webView.getSettings().setUseWideViewPort(true);
            _webView.getSettings().setSupportZoom(true);
            _webView.getSettings().setBuiltInZoomControls(true);
            // Pinch zoom is enabled, but the on-screen zoom buttons are hidden.
            _webView.getSettings().setDisplayZoomControls(false);

            InAppBrowserClient webviewClient = _webViewClientFactory.createInAppBrowserClient();

            _webView.setWebViewClient(webviewClient);
            _webView.setWebChromeClient(_webChromeClient);
            // The hosting activity's intent must carry extras, otherwise getExtras returns null
            // here. getString returns null if the "url" key is missing.
            _url = this.getActivity().getIntent().getExtras().getString("url");
            _webView.loadUrl(_url);

            ret = _containerView;
        }

        return ret;
    }


    /**
     * updateActionBar dereferences _webView, so in the create path it must run after the WebView
     * is looked up. Each button field is assigned before the update call that reads it: back and
     * forward before updateNavigationButtons, and reload/cancel before updateProgress.
     */
    private void updateActionBar(LayoutInflater inflater) {
        ActionBar actionBar = this.getActivity().getActionBar();

        // setDisplayOptions with 0 and a mask clears only the masked flag, so home and title are
        // hidden one at a time.
        actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setDisplayShowCustomEnabled(true);

        View navBar = inflater.inflate(R.layout.in_app_browser_nav_bar_layout, null);

        actionBar.setCustomView(navBar);

        _backButton = (ImageButton) navBar.findViewById(R.id.inAppBrowser_backButton);
        _backButton.setOnClickListener(_goBackClickListener);

        _forwardButton = (ImageButton) navBar.findViewById(R.id.inAppBrowser_forwardButton);
        _forwardButton.setOnClickListener(_goForwardClickListener);
        updateNavigationButtons();

        _cancelRefreshButton = (ImageButton) navBar.findViewById(R.id.inAppBrowser_reloadOrCancel);
        _cancelRefreshButton.setOnClickListener(_cancelRefreshClickListener);
        // This syncs the reload/cancel icon with the current load state. On the reuse path the
        // page may already be at 100.
        updateProgress(_webView.getProgress());

        _externalButton = (ImageButton) navBar.findViewById(R.id.inAppBrowser_sendExternal);
        _externalButton.setOnClickListener(_openExternalClickListener);
    }


    private final View.OnClickListener _cancelRefreshClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // A progress of 100 means the load has finished, so the button reloads the page. Any
            // lower value means a load is running, so the button stops it.
            if (_webView.getProgress() == 100) {
                _webView.reload();
            } else {
                _webView.stopLoading();
            }
        }
    };


    private final View.OnClickListener _goBackClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            _webView.goBack();
            // The buttons are refreshed right after navigating, and again as progress callbacks
            // arrive.
            updateNavigationButtons();
        }
    };


    private final View.OnClickListener _goForwardClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            _webView.goForward();
            updateNavigationButtons();
        }
    };


    private final View.OnClickListener _openExternalClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // The page currently shown, not the first URL, is handed to the external handler.
            _externalIntentHandler.handleUri(Uri.parse(_webView.getUrl()));
        }
    };


    private void updateNavigationButtons() {
        // The enabled state comes straight from the WebView's back/forward history.
        _backButton.setEnabled(_webView.canGoBack());
        _forwardButton.setEnabled(_webView.canGoForward());
    }


    private void updateProgress(int progress) {
        // Progress callbacks can arrive after the fragment is detached, and getResources needs an
        // attached fragment, so those callbacks are dropped here.
        if (!isAdded())
            return;
        // Example: with the bar GONE, progress 30 shows the bar and switches to the cancel icon.
        // Progress 60 only moves the bar. Progress 100 hides the bar and restores the refresh
        // icon.
        if ((progress < 100) && (_progressBar.getVisibility() == View.GONE)) {
            _progressBar.setVisibility(View.VISIBLE);
            _cancelRefreshButton.setImageResource(R.drawable.inappbrowser_cancel_button);
            _cancelRefreshButton.setContentDescription(getResources().getString(R.string.inappbrowser_cancel_button_content_description));
        }

        _progressBar.setProgress(progress);

        if (progress == 100) {
            _progressBar.setVisibility(View.GONE);
            _cancelRefreshButton.setImageResource(R.drawable.inappbrowser_refresh_button);
            _cancelRefreshButton.setContentDescription(getResources().getString(R.string.inappbrowser_refresh_button_content_description));
        }

    }


    private final WebChromeClient _webChromeClient = new WebChromeClient() {

        @Override
        public void onProgressChanged(WebView webView, int progress) {
            // Each progress step also refreshes back/forward, because the history changes as a new
            // page commits.
            updateProgress(progress);
            updateNavigationButtons();
        }
    };


    @Override
    public void onPause() {
        super.onPause();
        // _webView is null until onCreateView has run. Passing pause and resume on lets the
        // WebView pause and resume its own processing along with the fragment.
        if (_webView != null) {
            _webView.onPause();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        if (_webView != null) {
            _webView.onResume();
        }
    }
}
