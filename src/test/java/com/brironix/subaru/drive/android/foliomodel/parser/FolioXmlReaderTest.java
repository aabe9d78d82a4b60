/*
 * Parses article folio XML from an in-memory UTF-8 stream with FolioXmlReader and checks the
 * resulting ArticleDescriptor: metadata, orientations and smooth-scrolling flags, the tiles of
 * each orientation and the overlays placed on them. The same XML is read again with right binding,
 * where pages and their overlays swap places. A second test expects truncated XML, or XML without
 * targetDimensions, to fail with FolioReaderException.
 */
package com.brironix.subaru.drive.android.foliomodel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Rect;
import android.net.Uri;

import com.brironix.subaru.drive.android.foliomodel.HyperlinkOverlay;
import com.brironix.subaru.drive.android.foliomodel.ImageOverlay;
import com.brironix.subaru.drive.android.foliomodel.MultiStateOverlay;
import com.brironix.subaru.drive.android.foliomodel.PdfAsset;
import com.brironix.subaru.drive.android.foliomodel.SupportedOrientations;
import com.brironix.subaru.drive.android.foliomodel.Tile;
import com.brironix.subaru.drive.android.model.vo.ArticleDescriptor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FolioXmlReaderTest {

	/**
	 * Base directory that asset sources are resolved against; the expected URIs are built from it
	 * too.
	 */
	private static final File ROOT = new File("/data/folios/f1/art");

	/**
	 * Portrait has two paginated pages of doc.pdf and landscape has one image page. The overlays
	 * are a portrait-only hyperlink, an image in both orientations, a landscape container with two
	 * states and a panorama.
	 */
	private static final String FOLIO_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<folio id=\"art\" version=\"1.0\" targetDimensions=\"1024x768\">"
			+ "<metadata><title>Pages</title><section>news</section></metadata>"
			+ "<settings layout=\"horizontal\" smoothScrolling=\"landscape\"/>"
			+ "<portrait>"
			+ "<asset><content type=\"pdf\" source=\"doc.pdf\" paginated=\"true\"/></asset>"
			+ "<asset><content type=\"pdf\" source=\"doc.pdf\" paginated=\"true\"/></asset>"
			+ "</portrait>"
			+ "<landscape><asset><content source=\"l1.png\" size=\"1024x768\"/></asset></landscape>"
			+ "<overlays>"
			+ "<overlay id=\"link\" type=\"hyperlink\" uri=\"navto://other\"><portraitBounds x=\"800\" y=\"10\" width=\"100\" height=\"50\"/></overlay>"
			+ "<overlay id=\"img\" type=\"image\"><portraitBounds x=\"10\" y=\"10\" width=\"200\" height=\"100\"/>"
			+ "<landscapeBounds x=\"10\" y=\"10\" width=\"200\" height=\"100\"/>"
			+ "<asset source=\"img.png\"/><asset source=\"img-l.png\" isLandscape=\"true\"/></overlay>"
			+ "<overlay id=\"box\" type=\"container\" defaultState=\"b\"><landscapeBounds x=\"300\" y=\"0\" width=\"100\" height=\"100\"/>"
			+ "<state id=\"a\" overlays=\"c1\"/><state id=\"b\" overlays=\"c2\"/>"
			+ "<overlay id=\"c1\" type=\"image\"><landscapeBounds x=\"0\" y=\"0\" width=\"100\" height=\"100\"/><asset source=\"c1.png\" isLandscape=\"true\"/></overlay>"
			+ "<overlay id=\"c2\" type=\"image\"><landscapeBounds x=\"0\" y=\"0\" width=\"100\" height=\"100\"/><asset source=\"c2.png\" isLandscape=\"true\"/></overlay>"
			+ "</overlay>"
			+ "<overlay id=\"pano\" type=\"panorama\"><landscapeBounds x=\"0\" y=\"0\" width=\"10\" height=\"10\"/></overlay>"
			+ "</overlays></folio>";

	private static ArticleDescriptor read(String xml, boolean isRightBinding) throws FolioReaderException {
		// Encoded as UTF-8 to match the encoding the XML declares.
		return new FolioXmlReader().readArticleFolioXml(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
				ROOT, isRightBinding);
	}

	@Test
	public void articleFolioXmlBecomesTilesWithTheirOverlaysInBothOrientations() throws Exception {
		ArticleDescriptor article = read(FOLIO_XML, false);

		assertEquals("Pages", article.title);
		assertEquals("news", article.section);
		assertEquals(SupportedOrientations.BOTH, article.orientations);
		assertTrue(article.isLandscapeSmoothscrolling && !article.isPortraitSmoothscrolling);

		// Portrait: two pages of one PDF side by side, page size from the target dimensions.
		List<Tile> portrait = article.portraitTiles;
		assertEquals(2, portrait.size());
		// targetDimensions 1024x768 gives portrait pages 768 wide and 1024 tall, so the second
		// tile spans x 768 to 1536.
		assertEquals(new Rect(768, 0, 1536, 1024), portrait.get(1).bounds);
		PdfAsset page2 = (PdfAsset) portrait.get(1).content;
		assertEquals(Uri.fromFile(new File(ROOT, "doc.pdf")), page2.uri);
		// The second tile of the PDF carries page index 2.
		assertEquals(2, page2.pageIndex);
		// Overlays go to the tile their x falls in: img at x 10 lands on tile 0, and link at x
		// 800, past 768, lands on tile 1.
		assertEquals("img", portrait.get(0).overlays.get(0).id);
		HyperlinkOverlay link = (HyperlinkOverlay) portrait.get(1).overlays.get(0);
		assertEquals(Uri.parse("navto://other"), link.uri);

		// Landscape: one page with the image and the container as a multi-state overlay; the panorama is not rendered.
		List<Tile> landscape = article.landscapeTiles;
		assertEquals(1, landscape.size());
		// The link has only portrait bounds and the panorama is not rendered, so the landscape
		// tile holds just img and box.
		assertEquals(2, landscape.get(0).overlays.size());
		assertEquals(Uri.fromFile(new File(ROOT, "img-l.png")), ((ImageOverlay) landscape.get(0).overlays.get(0)).landscapeAsset.uri);
		MultiStateOverlay box = (MultiStateOverlay) landscape.get(0).overlays.get(1);
		// defaultState="b" selects the same state object that is stored under "b" in the map.
		assertSame(box.states.get("b"), box.defaultState);
		assertEquals("c2", box.defaultState.landscapeChildren.get(0).id);

		// A right-bound article reads from the last page: the pages and their overlays swap places.
		portrait = read(FOLIO_XML, true).portraitTiles;
		assertEquals(2, ((PdfAsset) portrait.get(0).content).pageIndex);
		// With right binding the link's tile becomes tile 0 and its x is taken relative to that
		// tile: 800 - 768 = 32, giving Rect(32, 10, 132, 60).
		assertEquals(new Rect(32, 10, 132, 60), portrait.get(0).overlays.get(0).portraitBounds);
	}

	@Test
	public void brokenFolioXmlFailsWithAReaderException() {
		try {
			// Truncated XML must fail with the reader's exception rather than any other error.
			read("<folio id=\"art\" targetDimensions=\"1024x768\"><portrait><asset>", false);
			fail();
		} catch (FolioReaderException expected) {
		}
		try {
			// Without targetDimensions there is nothing to size the pages by, and reading fails.
			read(FOLIO_XML.replace(" targetDimensions=\"1024x768\"", ""), false);
			fail();
		} catch (FolioReaderException expected) {
		}
	}
}
