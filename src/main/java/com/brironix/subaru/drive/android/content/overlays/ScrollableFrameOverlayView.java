/*
 * Builds a frame overlay around a ScrollView2D that is sized for one orientation from the
 * overlay's frame and scrollable bounds, then creates each child overlay through the overlay
 * factory and places it in the scroll view's content. All setup happens once in the constructor.
 * The lifecycle delegate forwards each of the seven callbacks it overrides to the children after
 * the superclass handling, and drives the start tracker on view, on scroll movement and on
 * unfocus. Taps on the scroll view become click or double-click events on the event signal, and
 * the binding service registers each child with this frame's article. Memory estimates and layer
 * types come from the children, while scaling is passed straight to the scroll view.
 */
package com.brironix.subaru.drive.android.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.analytics.overlays.ITrackableOverlay;
import com.brironix.subaru.drive.android.analytics.overlays.OverlayStartTracker;
import com.brironix.subaru.drive.android.analytics.overlays.OverlayTracker;
import com.brironix.subaru.drive.android.content.IScalableContent;
import com.brironix.subaru.drive.android.content.delegates.IContentLifecycle;
import com.brironix.subaru.drive.android.content.overlays.binding.IBindableOverlayView;
import com.brironix.subaru.drive.android.content.overlays.binding.OverlayBindingActionService;
import com.brironix.subaru.drive.android.foliomodel.IOverlayBinding;
import com.brironix.subaru.drive.android.foliomodel.MatchOverlayBinding;
import com.brironix.subaru.drive.android.foliomodel.OnEventOverlayBinding;
import com.brironix.subaru.drive.android.foliomodel.Overlay;
import com.brironix.subaru.drive.android.foliomodel.ScrollableFrameOverlay;
import com.brironix.subaru.drive.android.foliomodel.parser.OverlayType;
import com.brironix.subaru.drive.android.folioview.controller.FolioViewUtils;
import com.brironix.subaru.drive.android.folioview.controller.WindowLocation;
import com.brironix.subaru.drive.android.folioview.view.ScrollView2D;
import com.brironix.subaru.drive.android.model.Article;
import com.brironix.subaru.drive.android.model.Orientation;
import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.signal.SignalFactory;
import com.brironix.subaru.drive.android.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Scrollable frame: a window of the overlay's bounds onto a larger content area (the scrollable
 * bounds) holding the child overlays, scrolled along the axes the overlay allows. Children get the
 * frame's lifecycle, and its taps are binding events.
 */
public class ScrollableFrameOverlayView extends FrameLayout implements IBindableOverlayView, ITrackableOverlay, IScalableContent {

	private final Article _article;
	private final ScrollableFrameOverlay _overlay;
	private final ScrollView2D _scrollView;
	/**
	 * Holds only the children the factory returned a view for; lifecycle calls, layer type, memory
	 * estimates and binding registration reach these children and no others.
	 */
	private final List<IOverlayView> _children = new ArrayList<IOverlayView>();
	private final OverlayLifecycleDelegate _lifecycleDelegate;
	private final OverlayStartTracker _tracker;
	private final SignalFactory.SignalImpl<IBindableOverlayView.Event> _eventSignal;
	private final SignalFactory.SignalImpl<IBindableOverlayView.PropertyChange> _propertyChangeSignal;
	/**
	 * Children's saved data (e.g. a button's pressed state), kept for the life of this frame.
	 */
	private final Map<Overlay, Object> _childData = new HashMap<Overlay, Object>();

	/**
	 * The injected fields stay null until the inject call in the constructor runs.
	 */
	@Inject
	ViewFactory _viewFactory;
	@Inject
	FolioViewUtils _folioViewUtils;
	@Inject
	OverlayFactory _overlayFactory;
	@Inject
	OverlayBindingActionService _bindingService;

	/**
	 * Orientation is read only here, to pick the bounds, scrollable bounds and child list, so the
	 * view is fixed to the orientation it was built for.
	 */
	public ScrollableFrameOverlayView(Context context, Article article, ScrollableFrameOverlay overlay, Orientation orientation, SignalFactory signalFactory) {
		super(context);
		// Injection must run before the factories below are used.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_article = article;
		_overlay = overlay;
		// The tracker is created before the child loop so each trackable child can be given it as
		// parent.
		_tracker = new OverlayStartTracker(overlay, article, OverlayType.SCROLLABLE_FRAME);
		_eventSignal = signalFactory.createSignal();
		_propertyChangeSignal = signalFactory.createSignal();

		// Content is at least the frame; an axis that may not scroll keeps the frame's size.
		Rect frame = _folioViewUtils.getCurrentOverlayBounds(overlay, orientation);
		Rect content = orientation == Orientation.PORTRAIT ? overlay.portraitScrollableBounds : overlay.landscapeScrollableBounds;
		if (content == null) {
			content = frame;
		}
		// The chunk count is content size divided by frame size. Example: a 400-wide frame over
		// 1000-wide content gives 2.5 chunks; 300-wide content gives max(1, 0.75) = 1, so there is
		// no horizontal room to scroll.
		float chunksX = overlay.allowHorizontalScroll ? Math.max(1f, content.width() / (float) frame.width()) : 1f;
		float chunksY = overlay.allowVerticalScroll ? Math.max(1f, content.height() / (float) frame.height()) : 1f;

		_scrollView = _viewFactory.createScrollView(context);
		_scrollView.setContentDescription(overlay.contentDescriptionForAutomation);
		_scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.NONE, frame.width(), chunksX, frame.height(), chunksY);
		// Scaling is turned off here, so page scaling reaches the scroll view only through
		// setScalingFactor and setViewportWhenScaled below.
		_scrollView.setScalingLimits(1f, 1f, 1f, true);
		_scrollView.setScalingEnabled(false);
		_scrollView.setDoubletapEnabled(false);
		// Scrolling is on if either axis may scroll, and each scroll bar needs both indicators on
		// and its own axis allowed.
		_scrollView.setScrollingEnabled(overlay.allowHorizontalScroll || overlay.allowVerticalScroll);
		_scrollView.setHorizontalScrollBarEnabled(overlay.showScrollIndicators && overlay.allowHorizontalScroll);
		_scrollView.setVerticalScrollBarEnabled(overlay.showScrollIndicators && overlay.allowVerticalScroll);
		// These listener fields are already set here even though they are declared below, because
		// field initializers run before the constructor body.
		_scrollView.addScrollListener(_scrollListener);
		_scrollView.setGestureListener(_tapListener);
		addView(_scrollView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// Children are placed in the content area at their own bounds.
		List<Overlay> children = orientation == Orientation.PORTRAIT ? overlay.portraitChildren : overlay.landscapeChildren;
		for (Overlay child : children) {
			Rect bounds = _folioViewUtils.getCurrentOverlayBounds(child, orientation);
			// A child without bounds for this orientation is skipped before the factory is called.
			// A child the factory returns null for is skipped as well.
			IOverlayView childView = bounds == null ? null : _overlayFactory.contentForOverlay(context, article, child, _childDataStore, orientation);
			if (childView != null) {
				// Places the child at its bounds within the content. Example: bounds
				// (50,100)-(250,300) give a 200x200 view with left margin 50 and top margin 100.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bounds.width(), bounds.height());
				params.leftMargin = bounds.left;
				params.topMargin = bounds.top;
				_scrollView.addView(childView.getView(), params);
				if (childView instanceof ITrackableOverlay) {
					((ITrackableOverlay) childView).getTracker().setParent(_tracker);
				}
				_children.add(childView);
			}
		}

		// The delegate is built after the child loop. Its overrides read _children each time they
		// are called, so every created child is reached.
		_lifecycleDelegate = new OverlayLifecycleDelegate(this, _bindingService, signalFactory) {
			@Override
			public void onInView() {
				super.onInView();
				// Records the view before the children get their onInView.
				_tracker.trackView();
				for (IOverlayView child : _children) {
					child.getLifecycleDelegate().onInView();
				}
			}

			@Override
			public void onNear(int priority, WindowLocation location) {
				// Priority and location are passed to each child unchanged.
				super.onNear(priority, location);
				for (IOverlayView child : _children) {
					child.getLifecycleDelegate().onNear(priority, location);
				}
			}

			@Override
			public void onFar(int priority, WindowLocation location) {
				super.onFar(priority, location);
				for (IOverlayView child : _children) {
					child.getLifecycleDelegate().onFar(priority, location);
				}
			}

			@Override
			public void onOutside() {
				super.onOutside();
				for (IOverlayView child : _children) {
					child.getLifecycleDelegate().onOutside();
				}
			}

			@Override
			public void onExitFar() {
				super.onExitFar();
				for (IOverlayView child : _children) {
					child.getLifecycleDelegate().onExitFar();
				}
			}

			@Override
			public void onFocus() {
				super.onFocus();
				for (IOverlayView child : _children) {
					child.getLifecycleDelegate().onFocus();
				}
			}

			@Override
			public void onUnfocus() {
				super.onUnfocus();
				for (IOverlayView child : _children) {
					child.getLifecycleDelegate().onUnfocus();
				}
				// Stops tracking only after every child has been unfocused.
				_tracker.trackStop();
			}

			// The frame shows at once; each child shows itself when loaded.
			@Override
			public IContentLifecycle.ReadyState getReadyState() {
				return IContentLifecycle.ReadyState.FULL;
			}
		};
	}

	/**
	 * This store is handed to each child at creation. A second store for the same overlay replaces
	 * the earlier value, and a lookup for an overlay that never stored anything returns null.
	 */
	private final IOverlayDataStore _childDataStore = new IOverlayDataStore() {
		@Override
		public void storeDataForOverlay(Overlay overlay, Object data) {
			_childData.put(overlay, data);
		}

		@Override
		public Object retrieveDataForOverlay(Overlay overlay) {
			return _childData.get(overlay);
		}
	};

	/**
	 * Kept in a field: signals hold their handlers weakly.
	 */
	private final ScrollView2D.ScrollListener _scrollListener = new ScrollView2D.ScrollListener() {
		@Override
		public void onScrollChanged(View v, int l, int t, int oldl, int oldt) {
			// Only a real change in position counts; callbacks that report the same offset do not
			// start tracking.
			if (l != oldl || t != oldt) {
				_tracker.trackStart(false);
			}
		}
	};

	private final ScrollView2D.ScrollView2DGestureListener _tapListener = new ScrollView2D.ScrollView2DGestureListener() {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			// A confirmed single tap becomes CLICK and a double tap becomes DOUBLECLICK, both sent
			// through dispatchEvent.
			return dispatchEvent(OnEventOverlayBinding.Type.CLICK);
		}

		@Override
		public boolean onDoubleTap(MotionEvent event) {
			return dispatchEvent(OnEventOverlayBinding.Type.DOUBLECLICK);
		}
	};

	/**
	 * Returns true when this overlay itself binds an action to the event, so the gesture is its own.
	 */
	private boolean dispatchEvent(OnEventOverlayBinding.Type type) {
		IBindableOverlayView.Event event = new IBindableOverlayView.Event();
		event.view = this;
		event.type = type;
		// The signal fires before the bindings are checked, so listeners get every tap even when
		// this method returns false.
		_eventSignal.dispatch(event);
		for (IOverlayBinding binding : _overlay.bindings) {
			// Only a binding of the same type with no target counts. Example: a CLICK binding
			// aimed at another overlay fires on the signal, but the method still returns false for
			// it.
			if (binding instanceof OnEventOverlayBinding && ((OnEventOverlayBinding) binding).type == type && ((OnEventOverlayBinding) binding).target == null) {
				return true;
			}
		}
		return false;
	}

	// *** IBindableOverlayView

	@Override
	public Signal<IBindableOverlayView.Event> getEventSignal() {
		return _eventSignal;
	}

	@Override
	public Signal<IBindableOverlayView.PropertyChange> getPropertyChangeSignal() {
		return _propertyChangeSignal;
	}

	/**
	 * A frame has no property that a match binding could set.
	 */
	@Override
	public void handleMatch(MatchOverlayBinding match, boolean isMatched) {
	}

	@Override
	public void registerChildrenForBinding(OverlayBindingActionService service) {
		// Each child is registered under this frame's article with its own model and view;
		// unregisterChildrenForBinding removes them with the same article and model.
		for (IOverlayView child : _children) {
			service.registerOverlay(_article, child.getData(), child.getView());
		}
	}

	@Override
	public void unregisterChildrenForBinding(OverlayBindingActionService service) {
		for (IOverlayView child : _children) {
			service.unregisterOverlay(_article, child.getData());
		}
	}

	// *** IScalableContent: the content scales with the page, so the frame shows the part of it
	// that its bounds cover.

	@Override
	public void setScalingFactor(float anchorScalingFactor, float scalingFactor, Rect viewport, boolean isRecycled) {
		// Both factors, the viewport and the recycle flag go to the scroll view unchanged.
		_scrollView.setScalingFactor(anchorScalingFactor, scalingFactor, viewport, isRecycled);
	}

	@Override
	public void setViewportWhenScaled(Rect viewport, boolean isRecycled) {
		_scrollView.setViewportWhenScaled(viewport, isRecycled);
	}

	// *** IOverlayView

	@Override
	public View getView() {
		// Returns the frame layout itself; the only child this class adds to it is the scroll
		// view.
		return this;
	}

	@Override
	public IContentLifecycle getLifecycleDelegate() {
		return _lifecycleDelegate;
	}

	@Override
	public boolean setLayerType(int layerType) {
		boolean result = false;
		for (IOverlayView child : _children) {
			// The child call comes before the OR so that it runs for every child; the reverse
			// order would stop calling children once one returned true. The result is true if any
			// child returned true, and false with no children.
			result = child.setLayerType(layerType) || result;
		}
		return result;
	}

	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
		int total = 0;
		for (IOverlayView child : _children) {
			// The frame adds nothing of its own; with no children the estimate is 0.
			total += child.getMemoryEstimate(state);
		}
		return total;
	}

	@Override
	public ScrollableFrameOverlay getData() {
		// This is the same overlay object given to the tracker in the constructor.
		return _overlay;
	}

	@Override
	public Article getArticle() {
		return _article;
	}

	@Override
	public OverlayTracker getTracker() {
		return _tracker;
	}
}
