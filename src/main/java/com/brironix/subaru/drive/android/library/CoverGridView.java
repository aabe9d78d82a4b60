/*
 * Shows library covers as a ListView of rows built by CoverAdapter, choosing how many covers go in
 * a row from the measured width. During construction it injects its services, reads spacing
 * attributes and adds its header views: an optional entitlement banner followed by a spacer. While
 * attached, it listens to LibraryModel changes. When the sign-in state changes, it shows or hides
 * the banner according to the AutoHideEntitlementBanner setting.
 */
package com.brironix.subaru.drive.android.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.R;
import com.brironix.subaru.drive.android.configuration.SettingsService;
import com.brironix.subaru.drive.android.library.model.LibraryModel;
import com.brironix.subaru.drive.android.model.Orientation;
import com.brironix.subaru.drive.android.model.PropertyChange;
import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.utils.AssetUtils;
import com.brironix.subaru.drive.android.utils.DeviceUtils;

import java.util.List;

import javax.inject.Inject;

public class CoverGridView extends ListView
{
	private CoverAdapter _adapter;
	private EntitlementBannerView _entitlementBanner;
    @Inject SettingsService _settingsService;
    @Inject AssetUtils _assetUtils;
    @Inject LibraryModel _libraryModel;
    @Inject DeviceUtils _deviceUtils;

    private Context _context;
    private AttributeSet _attrs;
    private int _verticalSpacing = 0;
    private int _horizontalSpacing = 0;

    /**
     * Boxed; canShowEntitlementBanner treats null the same as false.
     */
    private Boolean _bannerAutoHide;
    private boolean _bannerAvailable = false;
    private float _dpiMultiplier;

    public CoverGridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
        ((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);
		_context = context;
		_attrs = attrs;
        // processAttributes reads injected services, so the injection call above has to come
        // first.
        processAttributes();
        // The density turns pixels into density-independent units. For example, at a density of 2
        // the multiplier is 2.
        _dpiMultiplier = getResources().getDisplayMetrics().density;
	}

	public CoverGridView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
        ((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);
        _context = context;
        _attrs = attrs;
        processAttributes();
        _dpiMultiplier = getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // The handler is added only while attached and removed on detach, so the model stops
        // calling into a view that has left the window.
        _libraryModel.getChangedSignal().add(_changeHandler);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        _libraryModel.getChangedSignal().remove(_changeHandler);
        super.onDetachedFromWindow();
    }

    private void processAttributes()
    {
        _bannerAutoHide = _settingsService.getBoolean("AutoHideEntitlementBanner");
        _bannerAvailable = _assetUtils.evaluateBannerAvailability();

        // Spacing is read before addHeaders because the spacer header takes its height from
        // _verticalSpacing; the TypedArray is recycled once nothing more is read from it.
        TypedArray attributes = _context.obtainStyledAttributes(_attrs, R.styleable.CoverGridView);
        _horizontalSpacing = attributes.getDimensionPixelOffset(R.styleable.CoverGridView_android_horizontalSpacing, 0);
        _verticalSpacing = attributes.getDimensionPixelOffset(R.styleable.CoverGridView_android_verticalSpacing, 0);

        // Headers are added during construction, before any adapter is set, which ListView on
        // older platforms requires for addHeaderView.
        addHeaders();
        attributes.recycle();
    }

    @Override
    public void setAdapter(ListAdapter adapter)
	{
		// Adapters other than CoverAdapter are ignored without reaching the ListView; spacing is
		// handed over before the list starts requesting rows.
		if (adapter instanceof CoverAdapter)
		{
			((CoverAdapter)adapter).setSpacing(_horizontalSpacing, _verticalSpacing);
			super.setAdapter(adapter);
			_adapter = (CoverAdapter)adapter;
		}
	}

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Width in density-independent units: 1080 px at density 2 is 540, which gives 3 columns
		// in portrait (512 to 1024) and 4 in landscape (500 to 700).
		final float width = (float)getMeasuredWidth()/_dpiMultiplier;

		// Measuring may run many times; setNumColumns returns early when the count is unchanged,
		// so repeated measures do not refresh the list.
		if (_adapter != null)
		{
            if (_deviceUtils.getCurrentOrientation() == Orientation.PORTRAIT)
            {
                if (width < 300)
                {
                    _adapter.setNumColumns(1);
                }
                else if (width < 512)
                {
                    _adapter.setNumColumns(2);
                }
                else if (width < 1024)
                {
                    _adapter.setNumColumns(3);
                }
                else
                {
                    _adapter.setNumColumns(4);
                }
            }
            else
            {
                // Landscape starts at 2 columns and allows up to 6, against 1 to 4 in portrait.
                if (width < 400)
                {
                    _adapter.setNumColumns(2);
                }
                else if (width < 500)
                {
                    _adapter.setNumColumns(3);
                }
                else if (width < 700)
                {
                    _adapter.setNumColumns(4);
                }
                else if (width < 1024)
                {
                    _adapter.setNumColumns(5);
                }
                else
                {
                    _adapter.setNumColumns(6);
                }
            }
		}
	}

	private void addHeaders()
	{
        // The banner is added first so it sits above the spacer at the top of the list.
        addEntitlementBanner();
        addToplineSpacer();
	}

    private void addToplineSpacer() {
        View headerSpacer = new View(getContext());
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, _verticalSpacing);
        headerSpacer.setLayoutParams(params);
        addHeaderView(headerSpacer);
    }

    private void addEntitlementBanner() {
        if (entitlementBannerConfigured()) {
            LayoutInflater li = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View bannerLayout = li.inflate(R.layout.entitlement_banner, null);
            _entitlementBanner = (EntitlementBannerView) bannerLayout.findViewById(R.id.entitlement_banner);
            // The banner starts hidden and is shown at once only if canShowEntitlementBanner
            // allows it. A configured banner is thus always present as a header even when hidden,
            // which lets the change handler toggle it later.
            _entitlementBanner.setVisibility(View.GONE);
            addHeaderView(bannerLayout);
            if (canShowEntitlementBanner()) {
                _entitlementBanner.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean canShowEntitlementBanner()
    {
        // Hidden only when the user is signed in and auto-hide is explicitly true; a null or false
        // setting, or a signed-out user, keeps the banner visible.
        return (entitlementBannerConfigured() &&
                !(_libraryModel.isSignedIn() &&
                _bannerAutoHide != null && _bannerAutoHide));
    }

    private boolean entitlementBannerConfigured()
    {
        return _bannerAvailable && !_settingsService.isAdobeContentViewer();
    }

    private boolean isShowingEntitlementBanner()
    {
        // Any visibility other than GONE, including INVISIBLE, counts as showing.
        return entitlementBannerConfigured() && _entitlementBanner.getVisibility() != GONE;
    }

    /**
     * Reacts only to isSignedIn changes, and only when the wanted state differs from the current
     * one.
     */
    private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<LibraryModel>> propertyChanges) {
            for (PropertyChange<LibraryModel> pc : propertyChanges){
                if (pc.getPropertyName().equals("isSignedIn")) {
                    if (canShowEntitlementBanner() != isShowingEntitlementBanner()) {
                        // post queues the toggle on the view's message queue so that visibility
                        // changes on the UI thread.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                // The runnable flips whatever state the banner has when it runs,
                                // rather than re-evaluating canShowEntitlementBanner.
                                if (isShowingEntitlementBanner()){
                                    _entitlementBanner.setVisibility(GONE);
                                } else {
                                    _entitlementBanner.setVisibility(VISIBLE);
                                }
                            }
                        });
                    }
                }
            }
        }
    };
}
