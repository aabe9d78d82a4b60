package com.brironix.subaru.drive.android.pdf;

import static com.brironix.subaru.drive.android.folioview.ReaderRun.articleView;
import static com.brironix.subaru.drive.android.folioview.ReaderRun.find;
import static com.brironix.subaru.drive.android.folioview.ReaderRun.swipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.brironix.subaru.drive.android.AppRun;
import com.brironix.subaru.drive.android.LibraryRun;
import com.brironix.subaru.drive.android.auth.ISignInHandler;
import com.brironix.subaru.drive.android.folioview.FolioActivity;
import com.brironix.subaru.drive.android.folioview.ReaderRun;
import com.brironix.subaru.drive.android.folioview.view.ScrollView2D;
import com.brironix.subaru.drive.android.model.Folio;
import com.brironix.subaru.drive.android.utils.PdfUtils;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The priced sample folio's PDF article (priced-3: two pages of one PDF file, one above the other),
 * read from the library by a signed-in reader entitled to the folio. The engine stand-ins draw a
 * white page with a coloured block in its middle half: blue on page 1, red on page 2. The screen
 * is drawn whole, as the display does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfArticleTest {

	private static final int WHITE = 0xFFFFFFFF;
	private static final int BLUE = 0xFF1E5AA8;
	private static final int RED = 0xFFC0392B;

	private LibraryRun _run;
	private Folio _folio;
	private FolioActivity _reader;
	private Bitmap _screen;

	@Before
	public void downloadThePricedFolio() throws Exception {
		_run = new LibraryRun(AppRun.SAMPLE_LIBRARY);
		((ISignInHandler) _run.activity).signIn("reader@example.com", "reader-pass");
		_folio = _run.folio("sample-priced");
		// The cover is tapped only after signing in has made the folio downloadable and no
		// state-changing operation is still running.
		LibraryRun.waitFor(() -> _folio.canDownload() && _run.model.getCurrentStateChangingOperation() == null);
		_run.cover(_folio).performClick();
		LibraryRun.waitFor(() -> _folio.isInstalled());
	}

	@After
	public void stopServer() {
		// enableMuPDF is static, so it is reset here to keep the next test on the default engine.
		PdfUtils.enableMuPDF = true;
		_run.stop();
	}

	/** Opens the folio from its cover and goes on to its third article. */
	private void readPdfArticle() throws Exception {
		_run.cover(_folio).performClick();
		// The library activity is paused and stopped around the launch, as when another activity
		// starts. The reader is built from the intent the tap started.
		_run.controller.pause();
		_reader = Robolectric.buildActivity(FolioActivity.class, shadowOf(_run.activity).getNextStartedActivity()).setup().get();
		_run.controller.stop();
		View screen = _reader.getWindow().getDecorView();
		// The screen bitmap matches the decor view's size; show() redraws it on every idle pass.
		_screen = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		show(0);
		// Each show() between swipes lets the current article settle before the next swipe. The
		// final assert checks that the reader ended on the third article.
		swipe(_reader, 300, 170, 60, 170, false);
		show(1);
		swipe(_reader, 300, 170, 60, 170, true);
		show(1);
		swipe(_reader, 300, 170, 60, 170, true);
		show(2);
		assertEquals(2, _folio.getScrollPosition().getFocusIndex());
	}

	/** Shows the screen until the article's pages are there and a while after. */
	private void show(final int article) throws Exception {
		// Besides the article's scroll view, at least one second must pass, so the page images
		// have time to be drawn. The 10-second cap fails the test otherwise.
		final long end = System.currentTimeMillis() + 1000;
		assertTrue(ReaderRun.idleUntil(() -> {
			_reader.getWindow().getDecorView().draw(new Canvas(_screen));
			return find(articleView(_reader, article), ScrollView2D.class) != null && System.currentTimeMillis() > end;
		}, 10000));
	}

	/** Reads the article's two pages, checking what the screen shows. */
	private void readBothPages() throws Exception {
		readPdfArticle();
		assertEquals(Arrays.asList(BLUE, WHITE), shownColours());
		// An upward swipe inside the article moves to its second page.
		swipe(_reader, 160, 400, 160, 100, false);
		show(2);
		assertEquals(1, _folio.getArticles().get(2).getScrollPosition().getFocusIndex());
		assertEquals(Arrays.asList(RED, WHITE), shownColours());
	}

	/** The colours in the middle of the shown page and near its corner. */
	private List<Integer> shownColours() {
		// (160, 234) falls inside the page's middle block, and (10, 31) falls in its white margin.
		return Arrays.asList(_screen.getPixel(160, 234), _screen.getPixel(10, 31));
	}

	@Test
	public void pdfArticleShowsItsPagesThroughTheDefaultEngine() throws Exception {
		readBothPages();
	}

	@Test
	public void theReaderEngineShowsThemToo() throws Exception {
		PdfUtils.enableMuPDF = false;
		readBothPages();
	}
}
