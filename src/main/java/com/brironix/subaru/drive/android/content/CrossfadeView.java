/*
 * Stacks up to three content children in one view group: the background at the bottom, the
 * required foreground above it and an optional viewport on top, each laid out to fill the whole
 * view. A wrapping lifecycle delegate forwards each lifecycle call to every child that is present,
 * and sets this view's ready state from the foreground, falling back to the background. Ready
 * signals from the foreground add or remove this view as a visibility blocker. Removing the
 * blocker fades the foreground in with an alpha animation on the UI thread; off that thread,
 * before the view has a handler, the fade waits until the view is attached. Once the fade ends,
 * the background itself is blocked from showing.
 */
package com.brironix.subaru.drive.android.content;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.content.delegates.ContentLifecycleDelegate;
import com.brironix.subaru.drive.android.content.delegates.IContentLifecycle;
import com.brironix.subaru.drive.android.folioview.controller.WindowLocation;
import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.signal.SignalFactory;
import com.brironix.subaru.drive.android.utils.UiUtils;
import com.brironix.subaru.drive.android.utils.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * View that crossfades between two children.
 * 
 */
public class CrossfadeView extends ViewGroup implements IContent, IScalableContent, OnImmediateScreenChangeListener {
	protected final IContent _foregroundView;
	protected final IContent _backgroundView;
	protected final IContent _viewportView;
	private final int _crossfadeDuration;
	protected final ContentLifecycleDelegate _lifecycleDelegate;
	private final Signal.Handler<IContent> _foregroundReadyHandler;
	private Signal.Handler<IContent> _backgroundReadyHandler = null;
	private final Signal.Handler<Integer> _foregroundChangingVisibilityHandler;
	@Inject ThreadUtils _threadUtils;
	/**
	 * Set when a crossfade is requested off the UI thread before the view has a handler, and
	 * consumed by onAttachedToWindow; the object also serves as the lock for that decision.
	 */
	private final AtomicBoolean _needsCrossfadeOnAttach = new AtomicBoolean(false);
	/**
	 * True from a crossfade request until the fade ends, is skipped for a non-positive duration,
	 * or is cancelled; the background visibility handler reads it so it does not block the
	 * background early.
	 */
	private final AtomicBoolean _crossfadeToForegroundInitiated = new AtomicBoolean(false);
	/**
	 * Last scale accepted by setScalingFactor; starting at 1 means a first unforced call with
	 * scale 1 does nothing.
	 */
	private float _viewportViewScale = 1f;
	/**
	 * Scratch rectangles reused under the lock on this view: this view's bounds in its parent, and
	 * the viewport computed for the viewport child.
	 */
	private final Rect _viewPositionRect = new Rect(0, 0, 0, 0);
	private final Rect _viewportRect = new Rect(0, 0, 0, 0);
	
	/**
	 * Constructs a view that shows the foreground content over an optional background and fades the foreground in
	 * once it is ready.
	 * 
	 * @param context		the context.
	 * @param contentType	the type of content.
	 * @param backgroundView content to sit behind the foreground. May be null.
	 * @param foregroundView content that will fade in over the background (when it is ready) and sit above it.
	 * @param viewportView  content to scale against on top of the foreground. May be null; otherwise it must implement
	 * 						{@link IScalableContent}.
	 * @param signalFactory	a factory to provide signals for this view and/or underlying views.
	 * @param crossfadeDuration	the duration of the crossfade, in milliseconds.
	 */
	public CrossfadeView(final Context context,
						 final LoadPriority.ContentType contentType,
						 final IContent backgroundView,
						 final IContent foregroundView,
						 final IContent viewportView,
						 final SignalFactory signalFactory, int crossfadeDuration) {
		super(context);
		((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
		// The foreground is mandatory; background and viewport are checked for null at every use.
		if (foregroundView == null) {
			throw new IllegalArgumentException("Foreground view was null");
		}
		// Checked here because setScalingFactor and setViewportWhenScaled cast the viewport child
		// to IScalableContent.
		if (viewportView != null && !(viewportView instanceof IScalableContent)) {
			throw new IllegalArgumentException("Viewport view must implement IScalableContent");
		}
		_backgroundView = backgroundView;
		_foregroundView = foregroundView;
		_viewportView	= viewportView;
		_crossfadeDuration = crossfadeDuration;
		
		// Each lifecycle override forwards the call to the background, foreground and viewport in
		// that order, skipping absent ones, before the base behaviour runs.
		_lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory) {
			@Override
			public void onInView() {
				if (_backgroundView != null) {
					_backgroundView.getLifecycleDelegate().onInView();
				}
				_foregroundView.getLifecycleDelegate().onInView();
				if (_viewportView != null) {
					_viewportView.getLifecycleDelegate().onInView();
				}
				super.onInView();
			}

			@Override
			public void onNear(int lookahead, WindowLocation windowLocation) {
				if (_backgroundView != null) {
					_backgroundView.getLifecycleDelegate().onNear(lookahead, windowLocation);
				}
				_foregroundView.getLifecycleDelegate().onNear(lookahead, windowLocation);
				if (_viewportView != null) {
					_viewportView.getLifecycleDelegate().onNear(lookahead, windowLocation);
				}
				super.onNear(lookahead, windowLocation);
			}
			
			@Override
			public void onFar(int lookahead, WindowLocation windowLocation) {
				if (_backgroundView != null) {
					_backgroundView.getLifecycleDelegate().onFar(lookahead, windowLocation);
				}
				_foregroundView.getLifecycleDelegate().onFar(lookahead, windowLocation);
				if (_viewportView != null) {
					_viewportView.getLifecycleDelegate().onFar(lookahead, windowLocation);
				}
				// Recomputes this view's ready state from the children after they have handled
				// onFar.
				CrossfadeView.this.updateReadyState();
				super.onFar(lookahead, windowLocation);
			}
			
			@Override
			public void onOutside() {
				if (_backgroundView != null) {
					_backgroundView.getLifecycleDelegate().onOutside();
				}
				_foregroundView.getLifecycleDelegate().onOutside();
				if (_viewportView != null) {
					_viewportView.getLifecycleDelegate().onOutside();
				}
				// Leaving the window drops this view to NONE whatever the children report.
				setReadyState(IContentLifecycle.ReadyState.NONE);
				super.onOutside();
			}
			
			@Override
			public void onExitFar() {
				if (_backgroundView != null) {
					_backgroundView.getLifecycleDelegate().onExitFar();
				}
				_foregroundView.getLifecycleDelegate().onExitFar();
				if (_viewportView != null) {
					_viewportView.getLifecycleDelegate().onExitFar();
				}
				setReadyState(IContentLifecycle.ReadyState.NONE);
				super.onExitFar();
			}
			
			// The viewport's result is ignored; only the foreground's result is returned.
			@Override
			public boolean addVisibilityBlocker(final Object blocker) {
				if (_viewportView != null) {
					_viewportView.getLifecycleDelegate().addVisibilityBlocker(blocker);
				}
				return _foregroundView.getLifecycleDelegate().addVisibilityBlocker(blocker);
			}
			
			@Override
			public boolean removeVisibilityBlocker(final Object blocker) {
				if (_viewportView != null) {
					_viewportView.getLifecycleDelegate().removeVisibilityBlocker(blocker);
				}
				// The fade-in starts only when the foreground actually dropped the blocker, so
				// removing an unknown blocker changes nothing on screen.
				if (_foregroundView.getLifecycleDelegate().removeVisibilityBlocker(blocker)) {
					postCrossfadeToForegroundView();
					return true;
				}

				return false;
			}
		};
		
		// Runs on each foreground ready-to-display signal; a PARTIAL or NONE state cancels any
		// pending fade before the foreground is hidden again.
		_foregroundReadyHandler = new Signal.Handler<IContent>() {
			@Override
			public void onDispatch(final IContent readyView) {
				if (readyView.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.FULL) {
					postCancelCrossfadeToForegroundView();
					
					// Register this as a visibility blocker so the foreground stays hidden until it is fully ready.
					_lifecycleDelegate.addVisibilityBlocker(CrossfadeView.this);
				} else {
					// Foreground is fully ready: remove this blocker, which starts the fade-in.
					_lifecycleDelegate.removeVisibilityBlocker(CrossfadeView.this);
				}
				// Runs on both branches so this view's state follows the foreground's new state.
				updateReadyState();
			}
		};
		_foregroundView.getLifecycleDelegate().addReadyToDisplayHandler(_foregroundReadyHandler);
		
		// With no background there is nothing behind the foreground to hide, so neither background
		// handler is created.
		if (_backgroundView != null) {
			final View backgroundRawView = backgroundView.getView();
			// Added first, so it draws below the foreground and the viewport.
			addView(backgroundRawView, LayoutParams.MATCH_PARENT);
			_backgroundReadyHandler = new Signal.Handler<IContent>() {
				@Override
				public void onDispatch(final IContent instigator) {
					updateReadyState();
				}
			};
			_backgroundView.getLifecycleDelegate().addReadyToDisplayHandler(_backgroundReadyHandler);
			
			// Hides the background while the foreground is visible and unhides it when the
			// foreground turns INVISIBLE; other values such as GONE are ignored.
			_foregroundChangingVisibilityHandler = new Signal.Handler<Integer>() {
				@Override
				public void onDispatch(Integer visibility) {
					switch (visibility) {
					 case View.VISIBLE:
						 if (!_crossfadeToForegroundInitiated.get()) {
							 // If foreground is initiating a crossfade, then the visibility blocker will
							 // be added for the background when the crossfade is complete.
							 _backgroundView.getLifecycleDelegate().addVisibilityBlocker(CrossfadeView.this);
						 }
						 break;
					 case View.INVISIBLE:
						 _backgroundView.getLifecycleDelegate().removeVisibilityBlocker(CrossfadeView.this);
						 break;
					}
				}
			};
			
			_foregroundView.getLifecycleDelegate().getChangingVisibilitySignal().add(_foregroundChangingVisibilityHandler);
		} else {
			_foregroundChangingVisibilityHandler = null;
		}
		
		final View foregroundRawView = foregroundView.getView();
		// Added after the background, so it draws above it.
		addView(foregroundRawView, LayoutParams.MATCH_PARENT);

		// viewport view, if any, above both background and foreground
		if (_viewportView != null) {
			View viewportRawView = viewportView.getView();
			addView(viewportRawView, LayoutParams.MATCH_PARENT);
		}
	}

	public IContentLifecycle getLifecycleDelegate() {
		return _lifecycleDelegate;
	}

	/**
	 * Passes the notice on only while the foreground is not FULL and the background implements the
	 * listener.
	 */
	public void onImmediateScreenEnter() {
		if (_backgroundView instanceof OnImmediateScreenChangeListener &&
				_foregroundView.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.FULL) {
			((OnImmediateScreenChangeListener) _backgroundView).onImmediateScreenEnter();
		}
	}

	public void onImmediateScreenExit() {

	}
	
	/**
	 * Maps the foreground's state onto this view, and the background counts only when the
	 * foreground is NONE. Example: foreground NONE with background PARTIAL gives PARTIAL;
	 * foreground NONE with no background gives NONE.
	 */
	private void updateReadyState() {
		switch(_foregroundView.getLifecycleDelegate().getReadyState()) {
		 case FULL:
			 _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
			 break;
		 case PARTIAL:
			 _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.PARTIAL);
			 break;
		 case NONE:
			 // Also need to consider any back view
			 if (_backgroundView != null && _backgroundView.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.NONE) {
				 _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.PARTIAL);
			 } else {
				 _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
			 }
			 break;
		}
	}
	
	/**
	 * Kept in a field so the same runnable instance is posted every time.
	 */
	private final Runnable _crossfadeRunnable = new Runnable() {
		@Override
		public void run() {
			crossfadeToForegroundView();
		}
	};
	/**
	 * The flag is set first so that crossfadeToForegroundView sees a pending fade whether it runs
	 * now or later.
	 */
	private void postCrossfadeToForegroundView() {
		_crossfadeToForegroundInitiated.set(true);
		
		if (_threadUtils.isMainThread()) {
			crossfadeToForegroundView();
		} else {
			// Shares a lock with onAttachedToWindow, so checking for a handler and setting the
			// deferred flag cannot interleave with attachment.
			synchronized(_needsCrossfadeOnAttach) {
				// No handler means the view is not attached, so the fade is remembered and started
				// from onAttachedToWindow.
				if (getHandler() == null) {
					_needsCrossfadeOnAttach.set(true);
				} else {
					_threadUtils.postOnUiThread(_crossfadeRunnable, 0, true);
				}
			}
		}
	}
	
	private void crossfadeToForegroundView() {
		// Throws rather than animating off the UI thread; callers go through
		// postCrossfadeToForegroundView.
		if (!_threadUtils.isMainThread()) {
			throw new RuntimeException("Crossfading must be performed on the ui thread");
		}
		
		// A cancel between the request and this call clears the flag, and then the fade is
		// skipped.
		if (_crossfadeToForegroundInitiated.get()) {
			if (_crossfadeDuration > 0) {
				// Fades the foreground from transparent to opaque; fill-after keeps it opaque once
				// the animation finishes.
				final Animation anim = new AlphaAnimation(0f, 1f);
				anim.setDuration(_crossfadeDuration);
				anim.setFillAfter(true);
				anim.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(final Animation animation) {
						
					}

					public void onAnimationRepeat(final Animation animation) {
						
					}

					public void onAnimationEnd(final Animation animation) {
						// The foreground now covers the background, so the background can be hidden.
						if (_backgroundView != null) {
							_backgroundView.getLifecycleDelegate().addVisibilityBlocker(CrossfadeView.this);
						}
						// Clearing the flag lets later VISIBLE signals block the background
						// straight away.
						_crossfadeToForegroundInitiated.set(false);
					}
				});
				// Uses the current animation clock as the start time instead of leaving it to the
				// first draw.
				anim.setStartTime(AnimationUtils.currentAnimationTimeMillis());
				_foregroundView.getView().setAnimation(anim);
			} else {
				// With a zero or negative duration no animation runs, and only the pending flag is
				// cleared.
				_crossfadeToForegroundInitiated.set(false);
			}
		}
	}
	
	/**
	 * Works like postCrossfadeToForegroundView: on the UI thread it cancels at once.
	 */
	private void postCancelCrossfadeToForegroundView() {
		if (_threadUtils.isMainThread()) {
			cancelCrossfadeToForegroundView();
		} else {
			synchronized(_needsCrossfadeOnAttach) {
				// The view is not attached yet, so withdrawing any deferred fade is enough.
				if (getHandler() == null) {
					_needsCrossfadeOnAttach.set(false);
				} else {
					// Posts through the view's own handler rather than through ThreadUtils.
					post(new Runnable() {
						@Override
						public void run() {
							cancelCrossfadeToForegroundView();
						}				
					});
				}
			}
		}
	}
	
	private void cancelCrossfadeToForegroundView() {
		if (!_threadUtils.isMainThread()) {
			throw new RuntimeException("Crossfading must be performed on the ui thread");
		}
		
		// getAndSet clears the flag, and the animation is cleared only if a fade was pending.
		if (_crossfadeToForegroundInitiated.getAndSet(false)) {
			_foregroundView.getView().clearAnimation();
		}
	}
	
	@Override
	 protected void onAttachedToWindow() {
	  super.onAttachedToWindow();

	  synchronized(_needsCrossfadeOnAttach) {
		  // getAndSet consumes the deferred request so it runs once; this runs on the UI thread,
		  // so postCrossfadeToForegroundView fades immediately.
		  if (_needsCrossfadeOnAttach.getAndSet(false) &&
				  _crossfadeDuration >= 0) {
			  postCrossfadeToForegroundView();
		  }
	  }
	 }
	
	/**
	 * Passes the scale on to all children; background and foreground content must implement IScalableContent.
	 */
	public void setScalingFactor(float scaleLimit, float scale, Rect viewport, boolean force) {
		// Shares a lock with setViewportWhenScaled, which guards the scale and both scratch
		// rectangles.
		synchronized(this) {
			// Repeat calls with the same scale are skipped unless forced, and a scale of zero or
			// below is ignored entirely.
			if (force || scale != _viewportViewScale) {
				if (scale > 0) {
			    	_viewportViewScale = scale;

					// Background and foreground get a null viewport; only the viewport child gets
					// a rectangle.
					if (_backgroundView != null)
						((IScalableContent) _backgroundView).setScalingFactor(scaleLimit, scale, null, force);
						
					((IScalableContent) _foregroundView).setScalingFactor(scaleLimit, scale, null, force);
			    	
					if (_viewportView != null) {
						// The viewport child's rectangle comes from this view's bounds in its
						// parent and the parent's viewport.
						_viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());
			    		UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect,
			    																 viewport,
			    																 _viewportRect);
						((IScalableContent) _viewportView).setScalingFactor(scaleLimit, scale, _viewportRect, force);
					}
					
					requestLayout();
				}
			}
		}
	}

	/**
	 * Only the viewport child is told about the viewport; background and foreground are left
	 * alone.
	 */
	public void setViewportWhenScaled(final Rect viewport, boolean force) {
		synchronized(this) {
			if (_viewportView != null) {
				_viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());
	    		UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect,
	    																 viewport,
	    																 _viewportRect);
				((IScalableContent) _viewportView).setViewportWhenScaled(_viewportRect, force);
			}
		}
	}
	
	public View getView() {
		return this;
	}

	/**
	 * Reports false and leaves the layer type unchanged.
	 */
	public boolean setLayerType(int layerType) {
		return false;
	}

	/**
	 * Sums the estimates of every child present at the given trim level; this view adds nothing of
	 * its own.
	 */
	public int getMemoryEstimate(final IContentLifecycle.LifecycleState trimLevel) {
		int estimate = _foregroundView.getMemoryEstimate(trimLevel);
		
		if (_backgroundView != null) {
			estimate += _backgroundView.getMemoryEstimate(trimLevel);
		}
		
		if (_viewportView != null) {
			estimate += _viewportView.getMemoryEstimate(trimLevel);
		}
		
		return estimate;
	}

	@Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Takes the spec sizes as its own size whatever the mode, and lets each child be at most
        // that big.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        for (int i = 0; i < getChildCount(); i++) {
        	final View child = getChildAt(i);
        	child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                          MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        }
    }

	@Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        // Each child that is not GONE is stretched over the full view, so the layers overlap
        // exactly.
        final int width  = getWidth();
        final int height = getHeight();

        for (int i = 0; i < getChildCount(); i++) {
        	final View child = getChildAt(i);
        	if (child.getVisibility() != View.GONE) {
        	    child.layout(0, 0, width, height);
        	}
        }
    }
}
