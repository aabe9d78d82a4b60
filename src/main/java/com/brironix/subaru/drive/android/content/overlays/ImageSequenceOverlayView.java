/*
 * Draws a list of image assets as the frames of one overlay view, taking portrait or landscape
 * assets at construction, and moves the wanted frame either with a UI-thread timer during playback
 * or by accumulated horizontal scroll distance. Callbacks from the OverlayLifecycleDelegate
 * subclass drive loading: near or in view marks the view loaded and asks for a decode, while far,
 * outside and exit-far stop playback and recycle both bitmaps. A frame change only writes _frame
 * under _lock and calls requestDecode; one runnable on the background executor decodes the latest
 * wanted frame into the spare buffer, swaps it with the current one and posts an invalidate, and
 * onDraw paints the current bitmap stretched to the view. The ready state turns FULL after a
 * decode, or at once for an empty sequence, and NONE on unload.
 */
package com.brironix.subaru.drive.android.content.overlays;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.analytics.overlays.ITrackableOverlay;
import com.brironix.subaru.drive.android.analytics.overlays.OverlayStartTracker;
import com.brironix.subaru.drive.android.analytics.overlays.OverlayTracker;
import com.brironix.subaru.drive.android.content.delegates.IContentLifecycle;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.foliomodel.Asset;
import com.brironix.subaru.drive.android.foliomodel.Dimension;
import com.brironix.subaru.drive.android.foliomodel.ImageSequenceOverlay;
import com.brironix.subaru.drive.android.foliomodel.Overlay;
import com.brironix.subaru.drive.android.foliomodel.parser.OverlayType;
import com.brironix.subaru.drive.android.folioview.controller.WindowLocation;
import com.brironix.subaru.drive.android.folioview.gesture.HasOnDoubleTapListener;
import com.brironix.subaru.drive.android.folioview.gesture.HasOnGestureListener;
import com.brironix.subaru.drive.android.folioview.gesture.OnGestureListener;
import com.brironix.subaru.drive.android.model.Article;
import com.brironix.subaru.drive.android.model.Orientation;
import com.brironix.subaru.drive.android.signal.SignalFactory;
import com.brironix.subaru.drive.android.utils.ActivityLifecycleService;
import com.brironix.subaru.drive.android.utils.BitmapUtils;
import com.brironix.subaru.drive.android.utils.UiUtils;
import com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor;
import com.brironix.subaru.drive.android.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * Image sequence ("360") overlay: a flip-book over the orientation's assets. It plays at
 * framesPerSecond when auto-started or tapped, and a horizontal swipe turns it frame by frame.
 * Frames are decoded on the background executor into two reused buffers while near or in view.
 */
public class ImageSequenceOverlayView extends View implements IOverlayView, ITrackableOverlay, HasOnGestureListener, HasOnDoubleTapListener {

	private final Article _article;
	private final ImageSequenceOverlay _overlay;
	/**
	 * Frame index equals list position. The list is never null but may be empty, and every
	 * operation that moves frames checks its size first.
	 */
	private final List<Asset> _assets;
	/**
	 * For example, 24 fps gives round(1000 / 24) = 42 ms, and a non-positive rate falls back to 16
	 * fps, which is round(62.5) = 63 ms. The floor of 1 ms covers rates above 2000 fps, which
	 * would otherwise round to 0.
	 */
	private final int _frameIntervalMs;
	/**
	 * Sized from the first asset only, so frames of other sizes are not reflected in the estimate.
	 */
	private final int _memoryEstimate;
	private final OverlayStartTracker _tracker;
	private final OverlayLifecycleDelegate _lifecycleDelegate;
	private final Object _lock = new Object();
	/**
	 * Reused by each onDraw so drawing allocates no Rect per frame.
	 */
	private final Rect _destination = new Rect();
	/**
	 * Bitmap filtering smooths the frames, which are scaled to whatever size the view has.
	 */
	private final Paint _paint = new Paint(Paint.FILTER_BITMAP_FLAG);

	/**
	 * Filled by the graph injection in the constructor, as are the three fields after it.
	 */
	@Inject
	com.brironix.subaru.drive.android.image.BitmapFactory _bitmapFactory;
	@Inject
	BackgroundExecutor _executor;
	@Inject
	ThreadUtils _threadUtils;
	@Inject
	SignalFactory _signalFactory;

	// Guarded by _lock: the frame wanted, the frame in _current, and the two decode buffers.
	private int _frame = 0;
	/**
	 * A value of -1 means nothing is decoded, so any wanted frame differs from it and
	 * requestDecode starts the decoder.
	 */
	private int _decodedFrame = -1;
	/**
	 * The options whose inBitmap is the frame onDraw paints; null until the first successful
	 * decode.
	 */
	private BitmapFactory.Options _current = null;
	/**
	 * Passed to the next decode as its options, then takes the place of _current after a
	 * successful decode.
	 */
	private BitmapFactory.Options _spare = null;
	private boolean _isLoaded = false;
	/**
	 * Keeps at most one decode runnable queued or running; the runnable clears it when it leaves.
	 */
	private boolean _isDecoding = false;

	/**
	 * Volatile because it is written by stop from lifecycle callbacks and read by the tick on the
	 * UI thread.
	 */
	private volatile boolean _isPlaying = false;
	/**
	 * Passes still to play: -1 plays without end, a positive number counts down at each wrap past
	 * the last frame.
	 */
	private int _playsLeft;
	/**
	 * Scroll pixels not yet turned into whole frames; onDown resets it for each gesture.
	 */
	private float _scrollDistance;

	public ImageSequenceOverlayView(Article article, ImageSequenceOverlay overlay, Context context, Orientation orientation, BitmapUtils bitmapUtils, ActivityLifecycleService activityLifecycleService) {
		super(context);
		// Injection must run before the lifecycle delegate takes the executor and signal factory.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_article = article;
		_overlay = overlay;
		List<Asset> assets = orientation == Orientation.PORTRAIT ? overlay.portraitAssets : overlay.landscapeAssets;
		// Copied so that reversing below never changes the overlay model's own list; a missing
		// list becomes empty.
		_assets = assets == null ? new ArrayList<Asset>() : new ArrayList<Asset>(assets);
		if (overlay.reverseImageOrder) {
			Collections.reverse(_assets);
		}
		_frameIntervalMs = Math.max(1, Math.round(1000f / (overlay.framesPerSecond > 0 ? overlay.framesPerSecond : 16f)));

		// Two frame buffers at most are held.
		Dimension size = _assets.isEmpty() ? null : _assets.get(0).size;
		// Twice one bitmap of the first asset's size, matching _current and _spare; 0 when there
		// are no assets.
		_memoryEstimate = size == null ? 0 : 2 * bitmapUtils.getEstimatedBitmapSizeInBytes(size.width, size.height);

		// Reports as an IMAGE_SEQUENCE overlay; view, start and stop calls below go through this
		// tracker.
		_tracker = new OverlayStartTracker(overlay, article, OverlayType.IMAGE_SEQUENCE);
		setContentDescription(overlay.contentDescriptionForAutomation);

		_lifecycleDelegate = new OverlayLifecycleDelegate(this, null, overlay.autoStart, overlay.autoStartDelay, _executor, activityLifecycleService, _signalFactory) {
			@Override
			public void onNear(int priority, WindowLocation location) {
				super.onNear(priority, location);
				// Loading after the base call; load is idempotent, so reaching near and then in
				// view decodes only once.
				load();
			}

			@Override
			public void onInView() {
				// Loading before the base in-view handling, so an empty sequence is already FULL
				// by then.
				load();
				super.onInView();
				_tracker.trackView();
			}

			@Override
			public void onFar(int priority, WindowLocation location) {
				// Frames are released before the base class handles the move away, here and in the
				// two handlers below.
				unload();
				super.onFar(priority, location);
			}

			@Override
			public void onOutside() {
				unload();
				super.onOutside();
			}

			@Override
			public void onExitFar() {
				unload();
				super.onExitFar();
			}

			// Leaving focus stops and rewinds, so the next visit starts from the first frame.
			@Override
			public void onUnfocus() {
				super.onUnfocus();
				stop();
				// Rewinding through showFrame asks for a decode of frame 0 while the view is still
				// loaded.
				showFrame(0);
				_tracker.trackStop();
			}

			// A delayed auto-start arrives on the executor's thread.
			@Override
			public void onAutoStart() {
				// play reads the frame and posts the tick, so it is moved onto the UI thread
				// together with the tracking call.
				_threadUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						_tracker.trackStart(true);
						play();
					}
				});
			}
		};
	}

	private int getFrame() {
		synchronized (_lock) {
			return _frame;
		}
	}

	/**
	 * If the decoder is already running it picks up this frame on its next loop, so the call never
	 * queues a second decoder.
	 */
	private void showFrame(int frame) {
		synchronized (_lock) {
			_frame = frame;
		}
		requestDecode();
	}

	/**
	 * The flag makes repeated calls cheap; only the first call after construction or unload does
	 * any work.
	 */
	private void load() {
		synchronized (_lock) {
			if (_isLoaded) {
				return;
			}
			_isLoaded = true;
		}
		// An empty sequence never decodes (requestDecode returns at once), so without this it
		// would stay not ready.
		if (_assets.isEmpty()) {
			_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
		}
		requestDecode();
	}

	private void unload() {
		// Playback stops first so no tick asks for frames while the buffers are being recycled.
		stop();
		synchronized (_lock) {
			if (!_isLoaded) {
				return;
			}
			_isLoaded = false;
			// Reset so that the next load decodes the wanted frame again. A decode still in flight
			// sees _isLoaded false when it takes the lock and recycles its own result.
			_decodedFrame = -1;
			recycle(_current);
			recycle(_spare);
			_current = null;
			_spare = null;
		}
		_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
		// onDraw then sees the view unloaded and paints nothing, clearing the last frame from the
		// screen.
		UiUtils.postInvalidateWithCompatibility(this);
	}

	private static void recycle(BitmapFactory.Options options) {
		// Safe on a null buffer or one whose bitmap was never filled; inBitmap is cleared so it is
		// not recycled twice.
		if (options != null && options.inBitmap != null) {
			options.inBitmap.recycle();
			options.inBitmap = null;
		}
	}

	/**
	 * Starts the decoder unless it is already running; it decodes until the shown frame is the
	 * wanted one, so frames that fall behind during playback are skipped.
	 */
	private void requestDecode() {
		synchronized (_lock) {
			// No decode while unloaded, while one already runs, when the wanted frame is already
			// shown, or when there is nothing to decode.
			if (!_isLoaded || _isDecoding || _frame == _decodedFrame || _assets.isEmpty()) {
				return;
			}
			_isDecoding = true;
		}
		_executor.execute(_decodeRunnable);
	}

	private final Runnable _decodeRunnable = new Runnable() {
		@Override
		public void run() {
			// Loops until the shown frame matches the wanted one. For example, if frame 3 is
			// decoding while ticks move _frame to 5, the next pass decodes 5 and frame 4 is never
			// decoded.
			for (;;) {
				int frame;
				BitmapFactory.Options options;
				synchronized (_lock) {
					if (!_isLoaded || _frame == _decodedFrame) {
						_isDecoding = false;
						return;
					}
					frame = _frame;
					// The spare buffer is taken so that nothing else touches it while decoding.
					options = _spare;
					_spare = null;
				}
				// Decoded outside the lock so that a slow decode blocks neither onDraw nor frame
				// changes.
				BitmapFactory.Options decoded = _bitmapFactory.decodeAssetWithoutBitmapPool(_article, _overlay, _lifecycleDelegate.getLifecycleState(), _assets.get(frame), options);
				synchronized (_lock) {
					// The view was unloaded during the decode; its result is freed here because
					// unload has already cleared both buffers.
					if (!_isLoaded) {
						recycle(decoded);
						_isDecoding = false;
						return;
					}
					// A failed decode keeps the old frame on screen and keeps the returned buffer
					// as spare. The frame still counts as decoded, so it is not retried until the
					// wanted frame changes.
					if (decoded.inBitmap == null) {
						DpsLog.w(DpsLogCategory.OVERLAYS, "ImageSequenceOverlayView %s: frame %d could not be decoded", _overlay.id, frame);
						_spare = decoded;
					} else {
						// The old current buffer becomes the spare, so only two buffers ever
						// circulate.
						_spare = _current;
						_current = decoded;
					}
					_decodedFrame = frame;
				}
				// Set after every pass, including a failed decode, so the overlay counts as ready
				// once a decode has been tried.
				_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
				UiUtils.postInvalidateWithCompatibility(ImageSequenceOverlayView.this);
			}
		}
	};

	@Override
	protected void onDraw(Canvas canvas) {
		// Drawing under the lock keeps the decoder from swapping or recycling the bitmap mid-draw.
		synchronized (_lock) {
			if (_isLoaded && _current != null && _current.inBitmap != null) {
				// A null source rectangle takes the whole bitmap, which is stretched to the view's
				// full bounds.
				_destination.set(0, 0, getWidth(), getHeight());
				canvas.drawBitmap(_current.inBitmap, null, _destination, _paint);
			}
		}
	}

	/**
	 * Plays loopCount times (negative: endless, 0: once), then stays on the last frame when
	 * autoPlayStopAtLast, else goes back to the first.
	 */
	private void play() {
		// A single frame has nothing to play, so tapping it or an auto-start only records the
		// start.
		if (_isPlaying || _assets.size() < 2) {
			return;
		}
		_isPlaying = true;
		// For example, loopCount -1 gives -1 (endless), 0 and 1 give 1, and 3 gives 3.
		_playsLeft = _overlay.loopCount < 0 ? -1 : Math.max(_overlay.loopCount, 1);
		// A sequence left on its last frame, as autoPlayStopAtLast does, restarts from the first
		// frame instead of ending after one tick.
		if (getFrame() == _assets.size() - 1) {
			showFrame(0);
		}
		_threadUtils.postOnUiThread(_playTick, _frameIntervalMs, true);
	}

	private void stop() {
		_isPlaying = false;
		// Removing the posted tick together with clearing the flag means no pending tick advances
		// a stopped sequence.
		_threadUtils.removeUiThreadRunnable(_playTick);
	}

	private final Runnable _playTick = new Runnable() {
		@Override
		public void run() {
			if (!_isPlaying) {
				return;
			}
			// With 3 frames and one pass: 0 to 1 to 2, then next is 3, _playsLeft goes from 1 to 0
			// and playback stops. With -1 the count check fails and the frame wraps to 0.
			int next = getFrame() + 1;
			if (next >= _assets.size()) {
				if (_playsLeft > 0 && --_playsLeft == 0) {
					stop();
					if (!_overlay.autoPlayStopAtLast) {
						showFrame(0);
					}
					_tracker.trackStop();
					return;
				}
				next = 0;
			}
			showFrame(next);
			// Each tick posts the next, so playback continues only while ticks keep finding
			// _isPlaying true.
			_threadUtils.postOnUiThread(this, _frameIntervalMs, true);
		}
	};

	/**
	 * A swipe across the overlay's width turns through the whole sequence; a scroll delta to the
	 * right (finger moving left) goes forward. Without circular view it stops at either end.
	 */
	private void turn(int distance) {
		_scrollDistance += distance;
		int count = _assets.size();
		// The floor of 1 px per frame keeps a view narrower than its frame count from dividing by
		// a fraction.
		float pixelsPerFrame = Math.max(1f, getWidth() / (float) count);
		// For example, width 300 with 10 frames gives 30 px per frame: a scroll of 70 turns 2
		// frames and keeps 10 px for the next call.
		int steps = (int) (_scrollDistance / pixelsPerFrame);
		if (steps != 0) {
			_scrollDistance -= steps * pixelsPerFrame;
			int frame = getFrame() + steps;
			// When circular, frame 9 plus 2 becomes 1 and -1 becomes ((-1 % 10) + 10) % 10 = 9;
			// otherwise the result is held within 0 to 9.
			frame = _overlay.circularViewEnabled ? ((frame % count) + count) % count : Math.max(0, Math.min(frame, count - 1));
			showFrame(frame);
		}
	}

	private boolean isInView() {
		return _lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW;
	}

	private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent event) {
			_scrollDistance = 0;
			// The gesture is claimed only in view and only if the overlay reacts to swipes or
			// taps.
			return isInView() && (_overlay.swipeEnabled || _overlay.tapEnabled);
		}

		@Override
		public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D delta) {
			// Returning null leaves the delta unclaimed: mostly vertical moves, sequences of fewer
			// than two frames and views not in view are not turned.
			if (!_overlay.swipeEnabled || _assets.size() < 2 || !isInView() || Math.abs(delta.x) <= Math.abs(delta.y)) {
				return null;
			}
			OnGestureListener.ScrollDescriptor descriptor = new OnGestureListener.ScrollDescriptor();
			descriptor.consumed = new OnGestureListener.Vector2D(delta);
			descriptor.delta = new OnGestureListener.Vector2D(delta);
			return descriptor;
		}

		@Override
		public OnGestureListener.Vector2D doScroll(OnGestureListener.Vector2D delta, OnGestureListener.Vector2D position, OnGestureListener.ScrollDescriptor descriptor) {
			if (!_overlay.swipeEnabled || _assets.size() < 2) {
				return null;
			}
			// A manual turn starts the overlay and stops any playback, so the swipe alone sets the
			// frame.
			_lifecycleDelegate.manuallyStart();
			stop();
			_tracker.trackStart(false);
			turn(delta.x);
			return delta;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			// A tap toggles playback: it stops a running sequence, or starts one and records a
			// manual start.
			if (!_overlay.tapEnabled || !isInView()) {
				return false;
			}
			_lifecycleDelegate.manuallyStart();
			if (_isPlaying) {
				stop();
			} else {
				_tracker.trackStart(false);
				play();
			}
			return true;
		}
	};

	@Override
	public OnGestureListener getOnGestureListener() {
		// One listener object serves both single gestures and double taps.
		return _gestureListener;
	}

	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
		return _gestureListener;
	}

	// *** IOverlayView

	@Override
	public View getView() {
		return this;
	}

	@Override
	public IContentLifecycle getLifecycleDelegate() {
		return _lifecycleDelegate;
	}

	@Override
	public boolean setLayerType(int layerType) {
		// The view takes no layer type of its own and reports that by returning false.
		return false;
	}

	/**
	 * Frames are held only while near or in view.
	 */
	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
		// Matches load and unload: buffers exist only while near or in view, otherwise the view
		// holds nothing.
		switch (state) {
			case IN_VIEW:
			case NEAR:
				return _memoryEstimate;
			default:
				return 0;
		}
	}

	@Override
	public Overlay getData() {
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
