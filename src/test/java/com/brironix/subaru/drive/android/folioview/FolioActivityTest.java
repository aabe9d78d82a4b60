/*
 * Runs the reader through its main jobs, starting from the library screen and the local server
 * serving the free sample folio. ReaderRun opens the folio, sends taps, swipes and pinches to the
 * activity and idles the looper until the reader settles. Checks are made on the folio's and
 * articles' scroll positions, on the views of each article and on the visible texts. setUp starts
 * the server and prepares the device before each test, and tearDown stops whichever server is
 * current. Two tests replace that server: one stops it and downloads through ReaderRun.SlowPart,
 * the other restarts it on a modified copy of the library.
 */
package com.brironix.subaru.drive.android.folioview;

import static com.brironix.subaru.drive.android.folioview.ReaderRun.articleView;
import static com.brironix.subaru.drive.android.folioview.ReaderRun.find;
import static com.brironix.subaru.drive.android.folioview.ReaderRun.hasContent;
import static com.brironix.subaru.drive.android.folioview.ReaderRun.idleUntil;
import static com.brironix.subaru.drive.android.folioview.ReaderRun.pinch;
import static com.brironix.subaru.drive.android.folioview.ReaderRun.swipe;
import static com.brironix.subaru.drive.android.folioview.ReaderRun.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;

import com.brironix.subaru.drive.android.AppRun;
import com.brironix.subaru.drive.android.LibraryActivity;
import com.brironix.subaru.drive.android.R;
import com.brironix.subaru.drive.android.content.CrossfadeView;
import com.brironix.subaru.drive.android.content.HtmlAssetView;
import com.brironix.subaru.drive.android.folioview.toc.TocListView;
import com.brironix.subaru.drive.android.folioview.view.ArticleInfoView;
import com.brironix.subaru.drive.android.folioview.view.FolioDrawerLayout;
import com.brironix.subaru.drive.android.folioview.view.ScrollView2D;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.Callable;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The reader's jobs, from the library screen with the stand-in server and the free sample folio:
 * free-1 (two pages side by side, overlays), free-2 (two pages one above the other, zoomable) and
 * free-3 (HTML). The screen is 320x470 pixels; the folio shows at 320x427 from y=21.
 */
@RunWith(RobolectricTestRunner.class)
public class FolioActivityTest {

	/**
	 * Replaced in the right-binding test, so tearDown stops the server that is actually running.
	 */
	private LocalServer _server;
	private final ReaderRun _run = new ReaderRun();

	@Before
	public void setUp() throws Exception {
		_server = AppRun.startServer();
		ReaderRun.setUpDevice();
	}

	@After
	public void tearDown() {
		_server.stop();
	}

	@Test
	public void tappingDownloadedCoverOpensTheFolioOnItsFirstArticle() throws Exception {
		FolioActivity reader = _run.openFreeFolio();

		assertEquals(0, _run.folio.getScrollPosition().getFocusIndex());
		View first = articleView(reader, 0);
		// getLocalVisibleRect returns true when any part of the view is on screen.
		assertTrue(first.getLocalVisibleRect(new android.graphics.Rect()));
		assertTrue(find(first, CrossfadeView.class).isShown());
		// the reader's operations on the folio go by their ids (the page's currentTransactions)
		assertFalse(_run.folio.getCurrentOperations().containsKey(null));
	}

	@Test
	public void swipesScrollThroughPagesThenMoveToTheNextAndPreviousArticle() throws Exception {
		FolioActivity reader = _run.openFreeFolio();

		// The first swipe turns free-1 to its page 1 while the folio stays on article 0. The same
		// swipe with the last argument true moves on to article 1.
		swipe(reader, 300, 170, 60, 170, false);
		assertEquals(1, _run.folio.getArticles().get(0).getScrollPosition().getFocusIndex());
		assertEquals(0, _run.folio.getScrollPosition().getFocusIndex());

		swipe(reader, 300, 170, 60, 170, true);
		assertEquals(1, _run.folio.getScrollPosition().getFocusIndex());
		// free-2's pages are stacked, so an upward drag turns them.
		swipe(reader, 160, 400, 160, 100, false);
		assertEquals(1, _run.folio.getArticles().get(1).getScrollPosition().getFocusIndex());

		// Going back to free-1 finds it still on page 1.
		swipe(reader, 40, 170, 280, 170, true);
		assertEquals(0, _run.folio.getScrollPosition().getFocusIndex());
		assertEquals(1, _run.folio.getArticles().get(0).getScrollPosition().getFocusIndex());
	}

	@Test
	public void pinchZoomsOnlyAnArticleThatAllowsIt() throws Exception {
		FolioActivity reader = _run.openFreeFolio();
		View overlays = find(articleView(reader, 0), ScrollView2D.class).getContentView();
		int width = overlays.getWidth();
		// free-1 does not zoom, so its content keeps its width; free-2's 320-pixel content grows
		// past 400.
		pinch(reader, 160, 400, 180, 310);
		assertEquals(width, overlays.getWidth());

		swipe(reader, 300, 170, 60, 170, true);
		swipe(reader, 300, 170, 60, 170, true);
		View pages = find(articleView(reader, 1), ScrollView2D.class).getContentView();
		assertEquals(320, pages.getWidth());
		pinch(reader, 160, 240, 180, 310);
		assertTrue(pages.getWidth() > 400);
		assertEquals(1, _run.folio.getScrollPosition().getFocusIndex());
	}

	@Test
	public void articleNotYetDownloadedShowsItsInfoViewUntilItArrives() throws Exception {
		// With the server stopped, downloads go through SlowPart, which holds back free-3 until
		// its gate is opened.
		_server.stop();
		ReaderRun.SlowPart network = new ReaderRun.SlowPart("free-3");
		try {
			_run.tapCoverToDownload();
			assertTrue(idleUntil(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return _run.folio.isViewable();
				}
			}, 20000));
			final FolioActivity reader = _run.tapCoverToRead();
			swipe(reader, 3, 300, 310, 300, false);
			// The edge swipe opens the drawer, and y = 99 * 2 + 50 = 248 taps the row that the
			// drawer test shows jumping to article 2.
			tap(reader, 150, 99 * 2 + 50);

			View info = find(articleView(reader, 2), ArticleInfoView.class);
			assertEquals(Arrays.asList("Free", "Web Page", "Sample Author", "An HTML article."), AppRun.visibleTexts(info));
			ReaderRun.idle(500);
			View progress = info.findViewById(R.id.articleInfoProgressBar);
			// The progress bar stays hidden while free-3 is held back and becomes visible once its
			// content has arrived.
			assertFalse(progress.isShown());

			network.gate.countDown();
			assertTrue(idleUntil(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return hasContent(articleView(reader, 2));
				}
			}, 10000));
			assertEquals(View.VISIBLE, progress.getVisibility());
			assertTrue(find(articleView(reader, 2), HtmlAssetView.class) != null);
		} finally {
			// Stops SlowPart even when an assertion fails, so it does not outlive the test.
			network.stop();
		}
	}

	@Test
	public void hudShowsTheFolioTitleThenHidesAfterAWhileOrOnATap() throws Exception {
		FolioActivity reader = _run.openFreeFolio();
		View screen = reader.getWindow().getDecorView();
		assertTrue(AppRun.visibleTexts(screen).containsAll(Arrays.asList("Sample Magazine", "Free Sample Issue")));

		// After 3200 ms the action bar has hidden itself; each tap then toggles it.
		ReaderRun.idle(3200);
		assertFalse(reader.getActionBar().isShowing());
		tap(reader, 300, 300);
		assertTrue(reader.getActionBar().isShowing());
		tap(reader, 300, 300);
		assertFalse(AppRun.visibleTexts(screen).contains("Sample Magazine"));
	}

	@Test
	public void turningTheDeviceShowsTheLandscapePageOnTheSameArticleAndPage() throws Exception {
		FolioActivity reader = _run.openFreeFolio();
		swipe(reader, 300, 170, 60, 170, false);
		assertEquals(1, _run.folio.getArticles().get(0).getScrollPosition().getFocusIndex());

		// Switches the device to landscape, 470x320.
		RuntimeEnvironment.setQualifiers("+land");
		// Android relaunches the activity and shows its window (the second, Robolectric leaves to the caller)
		final FolioActivity turned = _run.reader.configurationChange().visible().get();
		assertTrue(idleUntil(() -> hasContent(articleView(turned, 0)), 10000));
		// the two 1024x768 pages, fitted to the 470x320 screen, the second one shown
		ScrollView2D pages = find(articleView(turned, 0), ScrollView2D.class);
		// Each 1024x768 page fitted to a height of 320 is 1024 * 320 / 768 ≈ 426.7 wide, so two
		// pages come to 853. A scrollX of 853 - 427 = 426 shows the second page.
		assertEquals(853, pages.getContentView().getWidth());
		assertEquals(320, pages.getContentView().getHeight());
		assertEquals(853 - 427, pages.getScrollX());
		assertEquals(0, _run.folio.getScrollPosition().getFocusIndex());
		assertEquals(1, _run.folio.getArticles().get(0).getScrollPosition().getFocusIndex());
	}

	@Test
	public void tocDrawerListsTheArticlesAndJumpsToTheTappedOne() throws Exception {
		final FolioActivity reader = _run.openFreeFolio();
		FolioDrawerLayout drawer = find(reader.getWindow().getDecorView(), FolioDrawerLayout.class);
		swipe(reader, 300, 170, 60, 170, false);
		swipe(reader, 300, 170, 60, 170, true);
		assertEquals(1, _run.folio.getScrollPosition().getFocusIndex());

		// the edge swipe and the taps on the drawer are the drawer's alone
		swipe(reader, 3, 300, 310, 300, false);
		assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
		assertEquals(1, _run.folio.getScrollPosition().getFocusIndex());
		assertTrue(idleUntil(() -> !reader.getActionBar().isShowing(), 10000));
		assertEquals(Arrays.asList("Free", "Overlays", "Free", "Pages", "Free", "Web Page"),
				AppRun.visibleTexts(find(drawer, TocListView.class)));
		// the file that a row's thumbnail is decoded from
		assertTrue(new java.io.File(_run.folio.getArticles().get(0).getTocThumbnail().getPath()).isFile());

		tap(reader, 150, 99 * 2 + 50);
		assertEquals(2, _run.folio.getScrollPosition().getFocusIndex());
		assertFalse(drawer.isDrawerVisible(Gravity.LEFT));
		assertFalse(reader.getActionBar().isShowing());
	}

	@Test
	public void navtoLinkJumpsToAnotherArticlesPageAndBackReturns() throws Exception {
		FolioActivity reader = _run.openFreeFolio();

		// The tap on free-1's navto link jumps to free-2's page 1 and shows the back prompt.
		tap(reader, 80, 55);
		assertEquals(1, _run.folio.getScrollPosition().getFocusIndex());
		assertEquals(1, _run.folio.getArticles().get(1).getScrollPosition().getFocusIndex());
		assertTrue(AppRun.visibleTexts(reader.getWindow().getDecorView()).contains("Back to previous position"));

		// Menu.FIRST is the back-to-previous-position item; it returns the folio to article 0 and
		// removes the prompt.
		assertTrue(shadowOf(reader).clickMenuItem(android.view.Menu.FIRST));
		ReaderRun.idle(800);
		assertEquals(0, _run.folio.getScrollPosition().getFocusIndex());
		assertFalse(AppRun.visibleTexts(reader.getWindow().getDecorView()).contains("Back to previous position"));
	}

	@Test
	public void upReturnsToTheLibrary() throws Exception {
		FolioActivity reader = _run.openFreeFolio();

		assertTrue(shadowOf(reader).clickMenuItem(android.R.id.home));
		Intent next = shadowOf(reader).getNextStartedActivity();
		assertEquals(LibraryActivity.class.getName(), next.getComponent().getClassName());
		// FLAG_ACTIVITY_CLEAR_TOP must be set on the intent, and the reader finishes itself.
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(reader.isFinishing());
	}

	@Test
	public void openingTheFolioAgainKeepsTheReadingPosition() throws Exception {
		FolioActivity reader = _run.openFreeFolio();
		tap(reader, 80, 55);
		shadowOf(reader).clickMenuItem(android.R.id.home);
		_run.returnToLibrary();

		FolioActivity again = _run.tapCoverToRead();
		assertEquals(1, _run.folio.getScrollPosition().getFocusIndex());
		ScrollView2D pages = find(articleView(again, 1), ScrollView2D.class);
		// free-2 was left on its page 1, and because its pages are stacked that shows as a
		// vertical scroll of more than 400 pixels.
		assertTrue(pages.getScrollY() > 400);
	}

	@Test
	public void htmlArticleLoadsInItsWebViewAndItsLinksNavigate() throws Exception {
		final FolioActivity reader = _run.openFreeFolio();
		swipe(reader, 3, 300, 310, 300, false);
		tap(reader, 150, 99 * 2 + 50);
		assertTrue(idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return hasContent(articleView(reader, 2));
			}
		}, 5000));

		HtmlAssetView web = find(articleView(reader, 2), HtmlAssetView.class);
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.startsWith("file:") && url.endsWith("/index.html"));
		// Reads the loaded page from disk to check that it is the article's HTML.
		String page = new String(java.nio.file.Files.readAllBytes(new java.io.File(android.net.Uri.parse(url).getPath()).toPath()), "UTF-8");
		assertTrue(page.contains("<h1>Web Page</h1>"));

		// The web view client returns true for a navto link, keeping it from the web view and
		// handing it to the reader, which moves to article 0.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "navto://free-1"));
		ReaderRun.idle(800);
		assertEquals(0, _run.folio.getScrollPosition().getFocusIndex());
	}

	@Test
	public void rightBindingFolioOpensAtItsRightEndAndReadsLeftwards() throws Exception {
		_server.stop();
		// Copies the sample library into a temporary directory under target. Files.walk yields the
		// root first, which resolves to this existing directory, so existing targets are skipped.
		// Parents come before their children, so each directory exists before its files are
		// copied.
		final Path library = Files.createTempDirectory(new java.io.File("target").toPath(), "right-bound");
		Files.walk(AppRun.SAMPLE_LIBRARY.toPath()).forEach(from -> {
			try {
				Path to = library.resolve(AppRun.SAMPLE_LIBRARY.toPath().relativize(from).toString());
				if (!Files.exists(to)) {
					Files.copy(from, to);
				}
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
		});
		Path properties = library.resolve("sample-free/folio.properties");
		// Only the binding flag changes in the copy's folio.properties.
		Files.write(properties, new String(Files.readAllBytes(properties), "UTF-8")
				.replace("isRightBinding=false", "isRightBinding=true").getBytes("UTF-8"));
		// The new server uses the same port the app was set up with.
		_server = LocalServer.start(AppRun.serverPort(), library.toFile());
		FolioActivity reader = _run.openFreeFolio();

		// With right binding the articles are listed in reverse, free-3 first, and the folio opens
		// on the last article, free-1, at its page 1.
		assertEquals("free-3", _run.folio.getArticles().get(0).getId());
		assertEquals(2, _run.folio.getScrollPosition().getFocusIndex());
		assertEquals(1, _run.folio.getArticles().get(2).getScrollPosition().getFocusIndex());
		// free-1 shows its right-hand page, 320 pixels in.
		assertEquals(320, find(articleView(reader, 2), ScrollView2D.class).getScrollX());
		// Swiping rightwards reads onwards to page 0, and then on to the previous article in the
		// list.
		swipe(reader, 40, 400, 280, 400, false);
		assertEquals(0, _run.folio.getArticles().get(2).getScrollPosition().getFocusIndex());
		swipe(reader, 40, 170, 280, 170, true);
		assertEquals(1, _run.folio.getScrollPosition().getFocusIndex());

		swipe(reader, 3, 300, 310, 300, false);
		// The table of contents still lists free-1, free-2, free-3 in that order.
		assertEquals(Arrays.asList("Free", "Overlays", "Free", "Pages", "Free", "Web Page"),
				AppRun.visibleTexts(find(reader.getWindow().getDecorView(), TocListView.class)));
	}
}
