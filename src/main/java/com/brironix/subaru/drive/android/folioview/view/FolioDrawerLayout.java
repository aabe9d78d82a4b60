package com.brironix.subaru.drive.android.folioview.view;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.R;

/**
 * An extension of DrawerLayout that provides swipe to open feature for the drawer.
 */
public class FolioDrawerLayout extends DrawerLayout
{
    /**
     * Read once from the application context when the class loads, so the swipe zone width does
     * not follow later configuration changes.
     */
    private static final int SWIPE_OPEN_THRESHOLD = Math.round(MainApplication.getAppContext().getResources().getDimension(R.dimen.folio_drawer_swipe_zone_width));

    private DpsDrawerListener _drawerListener = null;
    private boolean _forceConsumeGesture = false;

    public FolioDrawerLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void openDrawer(int gravity)
    {
        super.openDrawer(gravity);
        // Throws if openDrawer runs before setDrawerListener has been given a listener.
        _drawerListener.onDrawerOpening(gravity);
    }

    @Override
    public void setDrawerListener(DrawerListener listener)
    {
        super.setDrawerListener(listener);

        // The listener is private in super, so keep our own reference.
        // Assuming we will always pass a DpsDrawerListener in the app, don't check types.
        _drawerListener = (DpsDrawerListener)listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // A gesture starting within the swipe zone on the left edge is consumed until it ends.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && ev.getRawX() < SWIPE_OPEN_THRESHOLD)
            _forceConsumeGesture = true;

        boolean result = false;
        // Without a forced gesture or a visible left drawer, touches are left to the views below.
        if (_forceConsumeGesture || isDrawerVisible(Gravity.LEFT))
        {
            // Forcing ends with the gesture's up or cancel event, so the next gesture has to start
            // in the swipe zone again.
            _forceConsumeGesture = (ev.getAction() != MotionEvent.ACTION_UP && ev.getAction() != MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(ev);
            result = true;
        }

        return result;
    }

    /**
     * True while this layout takes the gesture: one that started in the swipe zone, or any touch
     * while the left drawer is visible.
     */
    public boolean isHandlingGesture()
    {
        return _forceConsumeGesture || isDrawerVisible(Gravity.LEFT);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // The drawer intercepts touches only while the left drawer is visible, so content scrolls
        // normally when it is closed.
        return isDrawerVisible(Gravity.LEFT) && super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // DrawerLayout requires exact measure specs, so any mode from the parent is turned into
        // EXACTLY at the given size.
        super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY));
    }

    /**
     * Adds a callback fired as soon as openDrawer is called, before the opening animation ends.
     */
    public static abstract class DpsDrawerListener extends SimpleDrawerListener
    {
        abstract public void onDrawerOpening(int gravity);
    }
}
