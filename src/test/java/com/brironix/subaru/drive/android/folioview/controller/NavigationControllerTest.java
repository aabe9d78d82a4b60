/*
 * Tests the reader's navigation controller by feeding it navto and goto URIs and checking the
 * scroll positions kept on the folio and its articles. Each test starts the local server, opens
 * the free folio through ReaderRun, and takes the controller from the reader's private
 * _navController field by reflection. go hands one URI to the controller and idles the main
 * looper, so the moves it posts are applied before the asserts read the positions.
 */
package com.brironix.subaru.drive.android.folioview.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.brironix.subaru.drive.android.folioview.ReaderRun.articleView;
import static com.brironix.subaru.drive.android.folioview.ReaderRun.find;

import android.net.Uri;

import com.brironix.subaru.drive.android.AppRun;
import com.brironix.subaru.drive.android.content.HtmlAssetView;
import com.brironix.subaru.drive.android.folioview.FolioActivity;
import com.brironix.subaru.drive.android.folioview.ReaderRun;
import com.brironix.subaru.drive.android.model.Article;
import com.brironix.subaru.drive.android.model.Folio;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * navto and goto links in the free sample folio, downloaded and opened from the library (free-1:
 * two pages side by side, free-2: two pages one above the other, free-3: HTML).
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationControllerTest {

	private LocalServer _server;
	private FolioActivity _reader;
	private NavigationController _nav;
	private Folio _folio;

	@Before
	public void setUp() throws Exception {
		// The server starts first because opening the folio downloads it from there.
		_server = AppRun.startServer();
		ReaderRun.setUpDevice();
		ReaderRun run = new ReaderRun();
		_reader = run.openFreeFolio();
		_folio = run.folio;
		// field casts to the type of the assignment, so a wrong name fails with
		// NoSuchFieldException and a wrong type with ClassCastException.
		_nav = field(_reader, "_navController");
	}

	@After
	public void tearDown() {
		_server.stop();
	}

	private void go(String uri) {
		_nav.handleNavToUri(Uri.parse(uri));
		// Runs the main-looper work that is due now, without advancing the clock.
		ShadowLooper.idleMainLooper();
	}

	private Article article(int index) {
		return _folio.getArticles().get(index);
	}

	@Test
	public void articleIdsAndFragmentsGiveTheFolioAndPagePositions() throws Exception {
		// The fragment #1 picks the second page of the stacked article, so the folio moves to
		// article 1 and that article's own offset passes 1000.
		go("navto://free-2#1");
		assertEquals(1, _folio.getScrollPosition().getFocusIndex());
		assertEquals(768, _folio.getScrollPosition().getOffset());
		assertEquals(1, article(1).getScrollPosition().getFocusIndex());
		assertTrue(article(1).getScrollPosition().getOffset() > 1000);

		// In the side-by-side article #0.5 lands at 384 and #last at 768: half of the range, then
		// the whole of it.
		go("navto://free-1#0.5");
		assertEquals(0, _folio.getScrollPosition().getFocusIndex());
		assertEquals(384, article(0).getScrollPosition().getOffset());
		go("navto://free-1#last");
		assertEquals(768, article(0).getScrollPosition().getOffset());

		// With no fragment the article opens at its start, offset 0.
		go("navto://free-2");
		assertEquals(1, _folio.getScrollPosition().getFocusIndex());
		assertEquals(0, article(1).getScrollPosition().getOffset());

		// For the HTML article the fragment reaches the page as a script setting
		// window.location.hash, which the shadow WebView records; the script runs later, hence the
		// wait.
		go("navto://free-3#more");
		assertEquals(2, _folio.getScrollPosition().getFocusIndex());
		final ShadowWebView web = shadowOf(find(articleView(_reader, 2), HtmlAssetView.class));
		assertTrue(ReaderRun.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "window.location.hash=\"more\";".equals(web.getLastEvaluatedJavascript());
			}
		}, 5000));

		// A link to a missing article must not throw; a page past the article's two pages still
		// opens free-2, at offset 0.
		go("navto://no-such-article");
		go("navto://free-2#7");
		assertEquals(1, _folio.getScrollPosition().getFocusIndex());
		assertEquals(0, article(1).getScrollPosition().getOffset());
	}

	@Test
	public void relativeLinksMoveInReadingOrderAndStopAtTheEnds() {
		// Across three articles, next at the last and previous at the first leave the index where
		// it is, while relative/2 goes to index 2 directly.
		go("navto://relative/last");
		assertEquals(2, _folio.getScrollPosition().getFocusIndex());
		go("navto://relative/next");
		assertEquals(2, _folio.getScrollPosition().getFocusIndex());
		go("navto://relative/previous");
		assertEquals(1, _folio.getScrollPosition().getFocusIndex());
		go("navto://relative/first");
		assertEquals(0, _folio.getScrollPosition().getFocusIndex());
		go("navto://relative/previous");
		assertEquals(0, _folio.getScrollPosition().getFocusIndex());
		go("navto://relative/2");
		assertEquals(2, _folio.getScrollPosition().getFocusIndex());

		// lastview goes back to the article shown before the previous jump: relative/2 came from
		// index 0, so the index returns to 0.
		_nav.handleGoToUri(Uri.parse("goto://FolioNavigation/lastview"));
		assertEquals(0, _folio.getScrollPosition().getFocusIndex());
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(owner);
	}
}
