/*
 * Mediates the JavaScript bridge for a reading WebView. It registers seven injected API services
 * in the inherited service map, each under its own getName(), and supplies the ready and actions
 * event type names for the base mediator.
 */
package com.brironix.subaru.drive.android.jsapi;

import android.webkit.WebView;

import javax.inject.Inject;

public class ReadingApiMediator extends JsApiMediator
{
    @Inject TransactionApi _transactionApi;
    @Inject DialogApi _dialogApi;
    @Inject DeviceApi _deviceApi;
    @Inject ConfigurationApi _configurationApi;
    @Inject AnalyticsApi _analyticsApi;
    @Inject ReadingApi _readingApi;
    @Inject FolioDataApi _folioDataApi;

    @Override
    protected String getJsApiReadyEventType() { return "ReadingAPIReady"; }

    @Override
    protected String getJsApiActionsEventType() { return "ReadingAPIActions"; }

    public ReadingApiMediator(WebView webView) {
        super(webView);
        // The injected fields must already be set when super(webView) returns, or getName() fails
        // with a NullPointerException; services that share a name overwrite earlier entries.
        _services.put(_readingApi.getName(), _readingApi);
        _services.put(_transactionApi.getName(), _transactionApi);
        _services.put(_dialogApi.getName(), _dialogApi);
        _services.put(_deviceApi.getName(), _deviceApi);
        _services.put(_configurationApi.getName(), _configurationApi);
        _services.put(_analyticsApi.getName(), _analyticsApi);
        _services.put(_folioDataApi.getName(), _folioDataApi);
    }
}
