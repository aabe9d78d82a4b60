/*
 * Adds no fields, so only the inherited target and loop count apply.
 */
package com.brironix.subaru.drive.android.foliomodel;

public final class PauseOverlayAction extends OverlayAction
{
}
