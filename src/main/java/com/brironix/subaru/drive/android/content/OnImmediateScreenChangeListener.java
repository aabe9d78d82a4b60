/*
 * Declares two no-argument callbacks, one for entering and one for exiting.
 */
package com.brironix.subaru.drive.android.content;

public interface OnImmediateScreenChangeListener
{
    public void onImmediateScreenEnter();
    public void onImmediateScreenExit();
}
