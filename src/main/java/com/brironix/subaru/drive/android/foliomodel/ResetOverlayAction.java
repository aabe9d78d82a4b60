package com.brironix.subaru.drive.android.foliomodel;

public final class ResetOverlayAction extends OverlayAction
{
}
