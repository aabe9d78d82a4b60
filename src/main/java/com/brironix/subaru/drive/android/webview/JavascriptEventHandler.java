/*
 * Callback contract for touch events reported by page JavaScript, plus a scroll test for moves.
 */
package com.brironix.subaru.drive.android.webview;

public interface JavascriptEventHandler
{

    public abstract void onJSEvent(String type, int x, int y, int screenX, int screenY, boolean consumed);


    public abstract boolean canScroll(int x, int y, int screenX, int screenY);

}
