/*
 * Exercises the overlay views the reader builds for the free sample folio's first article, both
 * through touches sent with ReaderRun's tap and swipe or the local press, and through actions
 * executed directly on a MultiStateOverlayView. Before each test openFolio starts the local
 * server, prepares the device and opens the folio; stopServer stops the server afterwards. Views
 * are found by overlay id with a depth-first walk of the window. A slideshow's state is read from
 * its visible child or collected from its property-change signal. Time moves only through
 * ReaderRun.idle and idleUntil, so every check follows an idle that lets animations, players and
 * action threads make progress.
 */
package com.brironix.subaru.drive.android.content.overlays;

import static com.brironix.subaru.drive.android.folioview.ReaderRun.find;
import static com.brironix.subaru.drive.android.folioview.ReaderRun.idleUntil;
import static com.brironix.subaru.drive.android.folioview.ReaderRun.swipe;
import static com.brironix.subaru.drive.android.folioview.ReaderRun.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.brironix.subaru.drive.android.AppRun;
import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.R;
import com.brironix.subaru.drive.android.content.MediaPlaybackManager;
import com.brironix.subaru.drive.android.content.delegates.IPlayable;
import com.brironix.subaru.drive.android.content.overlays.binding.IBindableOverlayView;
import com.brironix.subaru.drive.android.content.overlays.binding.IOverlayActionTarget;
import com.brironix.subaru.drive.android.content.overlays.binding.OverlayActionTasks;
import com.brironix.subaru.drive.android.foliomodel.BaseOverlayAction;
import com.brironix.subaru.drive.android.foliomodel.ChangeStateOverlayAction;
import com.brironix.subaru.drive.android.foliomodel.NextStateOverlayAction;
import com.brironix.subaru.drive.android.foliomodel.OnEventOverlayBinding;
import com.brironix.subaru.drive.android.foliomodel.OverlayAction;
import com.brironix.subaru.drive.android.foliomodel.OverlayActionGroup;
import com.brironix.subaru.drive.android.foliomodel.PlaySlideshowOverlayAction;
import com.brironix.subaru.drive.android.foliomodel.ResetOverlayAction;
import com.brironix.subaru.drive.android.foliomodel.StopOverlayAction;
import com.brironix.subaru.drive.android.folioview.FolioActivity;
import com.brironix.subaru.drive.android.folioview.ReaderRun;
import com.brironix.subaru.drive.android.folioview.view.ScrollView2D;
import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.utils.UriUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The overlays of the free sample folio's first article (free-1), as the reader shows them after
 * the folio is opened from the library: page 1 holds the links, the slideshows and the button
 * bound to a slideshow; page 2 the pan image, the scrollable frame, the image sequence, the web
 * view, the video and the audio. The article shows at 320/768 of its size from y=21.
 */
@RunWith(RobolectricTestRunner.class)
public class OverlaysTest {

	/**
	 * Started in openFolio and stopped after each test.
	 */
	private LocalServer _server;
	/**
	 * Keeps the opened folio, which page() reads the scroll position from.
	 */
	private final ReaderRun _run = new ReaderRun();
	/**
	 * The activity showing the folio; touches are dispatched to it and overlays are looked up in
	 * its window.
	 */
	private FolioActivity _reader;

	@Before
	public void openFolio() throws Exception {
		_server = AppRun.startServer();
		ReaderRun.setUpDevice();
		// the device's media framework reads the sample's media files (placeholder bytes)
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		_reader = _run.openFreeFolio();
	}

	@After
	public void stopServer() {
		_server.stop();
	}

	/** The view the reader built for an overlay of the shown article. */
	private <T extends View> T overlay(View view, String id) {
		// Matches on the id in the overlay's data. The walk is depth-first, so if two views carry
		// the same id the first one met is returned.
		if (view instanceof IOverlayView && ((IOverlayView) view).getData().id.equals(id)) {
			// The cast is unchecked; a caller expecting the wrong type gets a ClassCastException
			// when it assigns the result.
			@SuppressWarnings("unchecked")
			T found = (T) view;
			return found;
		}
		// The instanceof test sits in the loop condition, so a leaf view skips the loop and the
		// method falls through to null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = overlay(((ViewGroup) view).getChildAt(i), id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private <T extends View> T overlay(String id) {
		return overlay(_reader.getWindow().getDecorView(), id);
	}

	/** The state a multi-state overlay shows. */
	private static String shownState(MultiStateOverlayView view) {
		// Returns the name of the first visible child, or null when none is visible; every child
		// is cast to StateView.
		for (int i = 0; i < view.getChildCount(); i++) {
			if (view.getChildAt(i).getVisibility() == View.VISIBLE) {
				return ((StateView) view.getChildAt(i)).getName();
			}
		}
		return null;
	}

	private void toSecondPage() throws Exception {
		// A leftward swipe of 240 pixels across the page; the article's focus index goes from 0 to
		// 1.
		swipe(_reader, 300, 170, 60, 170, false);
		assertEquals(1, page());
	}

	/** The page of the article that the reader shows. */
	private int page() {
		// Zero-based index of the first article's focused page.
		return _run.folio.getArticles().get(0).getScrollPosition().getFocusIndex();
	}

	@Test
	public void slideshowAdvancesOnASwipe() throws Exception {
		MultiStateOverlayView slides = overlay("slides");
		assertEquals("s1", shownState(slides));

		// A leftward swipe inside the slideshow moves it from s1 to s2 while the page stays at
		// index 0, so the slideshow keeps the gesture.
		swipe(_reader, 220, 150, 100, 150, false);
		assertEquals("s2", shownState(slides));
		assertEquals(0, page());
	}

	@Test
	public void slideshowPlaysByItselfOncePerItsLoopCount() throws Exception {
		final MultiStateOverlayView slides = overlay("auto-slides");
		// auto-slides is checked to start and advance on its own, from s1 through s3.
		assertEquals(Arrays.asList("s1", "s2", "s3"), statesUntil(slides, () -> "s3".equals(shownState(slides))));
		// After it reaches s3, a further 1500 ms leaves it on s3, so it does not start over.
		ReaderRun.idle(1500);
		assertEquals("s3", shownState(slides));
	}

	@Test
	public void buttonBindingChangesTheSlideshowsStateAndTheDotOfTheShownSlideIsSelected() throws Exception {
		MultiStateOverlayView slides = overlay("slides");
		// This tap moves the slideshow from s1 to s2, and only the s2 dot shows as selected.
		tap(_reader, 160, 250);
		assertShows(slides, "s2");
		assertEquals(Arrays.asList("s2"), selectedDots());
		tap(_reader, 179, 221);
		assertShows(slides, "s3");
		assertEquals(Arrays.asList("s3"), selectedDots());
		// A rightward swipe on the slideshow steps it back from s3 to s2.
		swipe(_reader, 100, 150, 220, 150, false);
		assertShows(slides, "s2");
		assertEquals(Arrays.asList("s2"), selectedDots());
	}

	/** The slideshow shows the state once its cross-fade has ended. */
	private static void assertShows(final MultiStateOverlayView slides, final String state) throws Exception {
		// Polls for up to 5000 ms; on failure the assertion message is the state that was shown
		// instead.
		assertTrue(shownState(slides), idleUntil(() -> state.equals(shownState(slides)), 5000));
	}

	/** The slides whose dot button under the slideshow draws its selected art. */
	private List<String> selectedDots() {
		List<String> selected = new ArrayList<String>();
		for (String slide : Arrays.asList("s1", "s2", "s3")) {
			// isPressed is the state this check treats as the dot's selected look.
			if (this.<View>overlay("slides-button-" + slide).isPressed()) {
				selected.add(slide);
			}
		}
		return selected;
	}

	@Test
	public void hyperlinkAsksThenOpensItsPageInTheDevicesBrowser() throws Exception {
		Uri page = Uri.parse("http://127.0.0.1:18181/pages/privacy.html");
		// The tap must start an intent that is filterEquals to this one: same action, data and
		// MIME type.
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(page, UriUtils.getMimeType(page));
		// Registering a handler for this intent makes the package manager report that something
		// can open it.
		shadowOf(_reader.getPackageManager()).addResolveInfoForIntent(view, new ResolveInfo());

		// The tap on the link opens a confirmation dialog instead of leaving at once.
		tap(_reader, 240, 55);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(AppRun.visibleTexts(dialog.getWindow().getDecorView()).contains("Yes"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the work posted by the click run before the started intents are read.
		ReaderRun.idle(100);
		// getNextStartedActivity takes the next intent the reader started; filterEquals ignores
		// extras.
		assertTrue(view.filterEquals(shadowOf(_reader).getNextStartedActivity()));
	}

	@Test
	public void scrollableFrameScrollsDownAndLeavesSideSwipesToThePages() throws Exception {
		toSecondPage();
		ScrollableFrameOverlayView frame = overlay("frame");
		ScrollView2D content = find(frame, ScrollView2D.class);
		// The scrolling content is 250 pixels wide.
		assertEquals(250, content.getContentView().getWidth());

		// A 60-pixel upward drag inside the frame scrolls its content by at least that much.
		swipe(_reader, 160, 250, 160, 190, false);
		assertTrue(content.getScrollY() >= 60);
		// A horizontal swipe starting inside the frame still turns the article back to page 0, so
		// the frame does not keep sideways movement.
		swipe(_reader, 40, 220, 280, 220, true);
		assertEquals(0, page());
	}

	@Test
	public void panImageShowsOnATapThenPans() throws Exception {
		toSecondPage();
		// The page's own ScrollView2D; the pan image's ScrollView2D is searched for inside its
		// content view.
		ScrollView2D page = find(ReaderRun.articleView(_reader, 0), ScrollView2D.class);
		ScrollView2D pan = find(page.getContentView(), ScrollView2D.class);
		int scrollX = pan.getScrollX();
		tap(_reader, 160, 100);
		assertEquals(View.VISIBLE, pan.getContentView().getVisibility());

		// The drag moves 100 pixels left and 40 up, and the pan's scrollX grows by more than 90
		// while the page stays at index 1.
		swipe(_reader, 200, 100, 100, 60, false);
		assertTrue(pan.getScrollX() > scrollX + 90);
		assertEquals(1, page());
	}

	@Test
	public void imageSequencePlaysOnceOnATapThenTurnsOnASwipe() throws Exception {
		toSecondPage();
		final ImageSequenceOverlayView spin = overlay("spin");
		// Waits a second so the sequence has a decoded frame before the first one is recorded.
		ReaderRun.idle(1000);
		final List<Integer> shown = new ArrayList<Integer>(Arrays.asList(frame(spin)));
		press(75, 320);
		// The condition always returns false, so idleUntil runs for the full 2000 ms and only
		// serves to record each new frame; 0, 1, 2, 0 shows one pass that ends back on the first
		// frame.
		idleUntil(() -> {
			if (shown.get(shown.size() - 1) != frame(spin)) {
				shown.add(frame(spin));
			}
			return false;
		}, 2000);
		assertEquals(Arrays.asList(0, 1, 2, 0), shown);

		// A 65-pixel leftward drag on the sequence leaves it on frame 2, and the page stays at
		// index 1.
		swipe(_reader, 110, 320, 45, 320, false);
		assertEquals(2, frame(spin));
		assertEquals(1, page());
	}

	/** A tap, lifting the finger without waiting. */
	private void press(float x, float y) {
		long down = SystemClock.uptimeMillis();
		// Both events share the down time, and the up event is stamped 50 ms later; nothing is
		// idled between them.
		_reader.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		_reader.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** The frame an image sequence shows. */
	private static int frame(ImageSequenceOverlayView view) throws Exception {
		// Reads the private field by reflection, so renaming it in ImageSequenceOverlayView breaks
		// this helper.
		Field field = ImageSequenceOverlayView.class.getDeclaredField("_decodedFrame");
		field.setAccessible(true);
		return (Integer) field.get(view);
	}

	@Test
	public void webOverlayLoadsAndShowsItsPage() throws Exception {
		toSecondPage();
		WebView web = overlay("web");
		assertEquals(View.VISIBLE, web.getVisibility());
		// The shadow records the last URL passed to the web view; it must be a local file ending
		// in /web/overlay.html.
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.startsWith("file:") && url.endsWith("/web/overlay.html"));
	}

	@Test
	public void videoPlaysInPlaceThenFullScreen() throws Exception {
		toSecondPage();
		VideoOverlayView video = overlay("video");
		// The first tap on the video starts playback; the second shows the controls, and the third
		// presses the full-screen button.
		tap(_reader, 100, 404);
		CustomVideoView player = find(video, CustomVideoView.class);
		// Under Robolectric nothing is drawn, so the surface listener is only called through
		// showSurface.
		showSurface(player);
		assertEquals(CustomVideoView.State.PLAYING, player.getState());

		tap(_reader, 100, 404);
		assertTrue(video.findViewById(R.id.video_controls_fullscreen).isShown());
		tap(_reader, 144, 405);
		Intent fullScreen = shadowOf(_reader).getNextStartedActivity();
		assertEquals(FullscreenVideoActivity.class.getName(), fullScreen.getComponent().getClassName());
		// The full-screen activity is built from the intent the reader started, so it gets
		// whatever that intent carries.
		CustomVideoView fullScreenPlayer = Robolectric.buildActivity(FullscreenVideoActivity.class, fullScreen).setup().get()
				.findViewById(R.id.videoView);
		showSurface(fullScreenPlayer);
		assertEquals(CustomVideoView.State.PLAYING, fullScreenPlayer.getState());
	}

	/** The display gives a texture view its surface when it first draws it (on a hardware layer). */
	private static void showSurface(CustomVideoView player) throws Exception {
		TextureView texture = find(player, TextureView.class);
		// Calls the view's listener by hand with a SurfaceTexture on texture name 0 and the view's
		// current size.
		texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), texture.getWidth(), texture.getHeight());
		ReaderRun.idle(300);
	}

	@Test
	public void audioPlaysWithItsNotificationAndMediaButtonsControlIt() throws Exception {
		toSecondPage();
		tap(_reader, 235, 405);
		// The manager comes from the application's object graph, the same instance the tap used to
		// start playback.
		MediaPlaybackManager manager = MainApplication.getApplication().getApplicationGraph().get(MediaPlaybackManager.class);
		AudioPlayable audio = manager.getBackgroundAudioPlayable();
		assertEquals(IPlayable.PlayState.PLAYING, audio.getPlayDelegate().getPlayState());

		Application app = RuntimeEnvironment.getApplication();
		// The service is built from the last intent the app used to start a service, then given a
		// start command with flags 0 and start id 1.
		ServiceController<BackgroundAudioService> service = Robolectric.buildService(BackgroundAudioService.class,
				lastStartedService()).create().startCommand(0, 1);
		Notification notification = shadowOf(service.get()).getLastForegroundNotification();
		// The notification's content view is inflated against the application, and its texts must
		// be exactly the article and folio titles.
		assertEquals(Arrays.asList("Overlays", "Free Sample Issue"), AppRun.visibleTexts(notification.contentView.apply(app, null)));

		pressMediaButton(service, KeyEvent.KEYCODE_MEDIA_PAUSE);
		assertEquals(IPlayable.PlayState.PAUSED, audio.getPlayDelegate().getPlayState());
		pressMediaButton(service, KeyEvent.KEYCODE_MEDIA_STOP);
		assertEquals(null, manager.getBackgroundAudioPlayable());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	/**
	 * The system hands a media button to a new instance of the app's media-button receiver, which
	 * passes it on to the service.
	 */
	private static void pressMediaButton(ServiceController<BackgroundAudioService> service, int key) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName());
		// Takes the first receiver the package manager lists for a media-button broadcast in this
		// package, and checks that it is MediaPlaybackManager.
		String receiver = app.getPackageManager().queryBroadcastReceivers(button, 0).get(0).activityInfo.name;
		assertEquals(MediaPlaybackManager.class.getName(), receiver);
		((BroadcastReceiver) Class.forName(receiver).newInstance()).onReceive(app,
				button.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, key)));
		// The receiver only asks for the service to be started; this delivers that intent to the
		// running service as start id 2.
		service.withIntent(lastStartedService()).startCommand(0, 2);
	}

	private static Intent lastStartedService() {
		Intent last = null;
		// Drains the shadow's queue of started services and keeps the last one; returns null if
		// none was started.
		for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			last = next;
		}
		return last;
	}

	// The rules the slideshow jobs rest on, on the article's slideshow as the reader built it.

	/** How an action ended on its target. */
	private static final class Ending implements IOverlayActionTarget.ExecutionDelegate {
		/**
		 * volatile so a value written on another thread is seen by the test thread when it reads
		 * or polls it.
		 */
		volatile String how;

		@Override
		public void done() {
			how = "done";
		}

		@Override
		public void cancel() {
			how = "cancelled";
		}
	}

	private static Ending execute(MultiStateOverlayView target, OverlayAction action) throws Exception {
		Ending ending = new Ending();
		// Runs the action as if triggered by a click, then idles 600 ms; a longer action may not
		// have ended yet, leaving how null.
		target.executeAction(action, ending, OnEventOverlayBinding.Type.CLICK);
		ReaderRun.idle(600);
		return ending;
	}

	/**
	 * The states the slideshow goes to (as it publishes them to bindings), from the one it shows,
	 * until the condition holds; then it stays on the last.
	 */
	private static List<String> statesUntil(final MultiStateOverlayView slides, final Callable<Boolean> condition) throws Exception {
		// The list starts with the state shown now, and the handler appends each published value,
		// cast to String.
		final List<String> states = new ArrayList<String>(Arrays.asList(shownState(slides)));
		Signal.Handler<IBindableOverlayView.PropertyChange> handler = change -> states.add((String) change.value);
		slides.getPropertyChangeSignal().add(handler);
		// Waits up to 10000 ms for the condition, then 500 ms more so a late change is still
		// recorded before the handler is removed.
		assertTrue(idleUntil(condition, 10000));
		ReaderRun.idle(500);
		slides.getPropertyChangeSignal().remove(handler);
		// The last recorded state must be the one shown, so a change that was not published fails
		// here.
		assertEquals(states.get(states.size() - 1), shownState(slides));
		return states;
	}

	private static PlaySlideshowOverlayAction play(int loopCount, int delayInMs) {
		PlaySlideshowOverlayAction play = new PlaySlideshowOverlayAction();
		play.loopCount = loopCount;
		play.delayInMs = delayInMs;
		return play;
	}

	private static ChangeStateOverlayAction change(String state) {
		ChangeStateOverlayAction change = new ChangeStateOverlayAction();
		change.state = state;
		return change;
	}

	@Test
	public void stateActionsStopAtTheEndsUnlessTheyWrapAndResetShowsTheDefault() throws Exception {
		MultiStateOverlayView slides = overlay("slides");
		// Starting from s1, this action ends on s3 and reports done.
		assertEquals("done", execute(slides, new NextStateOverlayAction(false)).how);
		assertEquals("s3", shownState(slides));
		NextStateOverlayAction forward = new NextStateOverlayAction(true);
		forward.stopAtEnd = true;
		// With stopAtEnd set and s3 already shown, the forward step stays on s3 and still reports
		// done.
		assertEquals("done", execute(slides, forward).how);
		assertEquals("s3", shownState(slides));

		// An unknown state name leaves the slideshow on s3.
		execute(slides, change("s9"));
		assertEquals("s3", shownState(slides));
		execute(slides, change("s2"));
		assertEquals("s2", shownState(slides));
		// Reset returns to the default state, s1, and reports done.
		assertEquals("done", execute(slides, new ResetOverlayAction()).how);
		assertEquals("s1", shownState(slides));
	}

	@Test
	public void slideshowPlaysItsLoopCountThenGoesBackToTheStartUnlessToggledOff() throws Exception {
		final MultiStateOverlayView slides = overlay("slides");
		final Ending twice = new Ending();
		slides.executeAction(play(2, 200), twice, OnEventOverlayBinding.Type.CLICK);
		// A loop count of 2 goes through s1, s2, s3 twice and then back to s1, seven states in all
		// including the start.
		assertEquals(Arrays.asList("s1", "s2", "s3", "s1", "s2", "s3", "s1"), statesUntil(slides, () -> twice.how != null));
		assertEquals("done", twice.how);

		// A loop count of -1 keeps playing until something ends it.
		Ending endless = execute(slides, play(-1, 200));
		PlaySlideshowOverlayAction toggle = play(1, 200);
		toggle.toggle = true;
		// Playing with toggle set while a play is running reports done and ends the running play
		// as cancelled. No later state change follows, so only the starting state is recorded.
		assertEquals("done", execute(slides, toggle).how);
		assertEquals("cancelled", endless.how);
		assertEquals(1, statesUntil(slides, () -> true).size());
	}

	@Test
	public void actionSequenceRunsItsActionsInTurnAndEndsWhenOneIsStopped() throws Exception {
		MultiStateOverlayView slides = overlay("slides");
		PlaySlideshowOverlayAction once = play(1, 200);
		once.stopAtEnd = true;
		// One play that stops at its end, followed by a change to s2, yields s1, s2, s3 and then
		// s2.
		final Thread first = sequence(slides, once, change("s2"));
		assertEquals(Arrays.asList("s1", "s2", "s3", "s2"), statesUntil(slides, () -> !first.isAlive()));

		// An endless play with a 10000 ms delay would never reach the change to s3. Stop ends the
		// play, the sequence thread finishes, and s2 stays shown.
		Thread second = sequence(slides, play(-1, 10000), change("s3"));
		ReaderRun.idle(300);
		execute(slides, new StopOverlayAction());
		// Waits at most a second for the sequence thread to finish.
		second.join(1000);
		assertEquals(Thread.State.TERMINATED, second.getState());
		assertEquals("s2", shownState(slides));
	}

	/** Runs the actions as a sequence bound to the slideshow, on a thread of its own as the binding service does. */
	private static Thread sequence(MultiStateOverlayView target, BaseOverlayAction... actions) {
		OverlayActionGroup group = new OverlayActionGroup(OverlayActionGroup.Type.SEQUENCE);
		group.actions = Arrays.asList(actions);
		// The task runs on its own thread, so the test thread stays free to idle the main looper
		// while the sequence waits on it.
		Thread thread = new Thread(OverlayActionTasks.createTaskForAction(group, target, "slides", OnEventOverlayBinding.Type.CLICK, null));
		thread.start();
		return thread;
	}
}
