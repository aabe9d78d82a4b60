/*
 * Builds folios from hand-made manifests with the app's folio factory and checks two things.
 * First, a persisted folio with its sections and parts must load back from the database after the
 * application is created again. Second, updating a folio with a newer manifest must create, keep
 * and mark parts and signal its property changes. part and manifest fill the descriptor fields
 * directly, and every part gets a download size of 100.
 */
package com.brironix.subaru.drive.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.model.vo.ArticleDescriptor;
import com.brironix.subaru.drive.android.model.vo.FolioDescriptor;
import com.brironix.subaru.drive.android.model.vo.SectionDescriptor;
import com.brironix.subaru.drive.android.signal.Signal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FolioTest {

	/** A folio as the app's graph injects it: it hands out the app's folio factory and library model. */
	private static Folio injected() {
		Folio folio = new Folio();
		MainApplication.getApplication().getApplicationGraph().inject(folio);
		return folio;
	}

	/**
	 * A null index marks a part that is not an article, such as the images part: in the first test
	 * it counts among the three parts but not among the two articles.
	 */
	private static ArticleDescriptor part(String id, Integer index, String section, int version, String md5) {
		ArticleDescriptor d = new ArticleDescriptor();
		d.id = id;
		d.index = index;
		d.section = section;
		d.serverVersion = version;
		d.md5 = md5;
		d.downloadSize = 100L;
		// The title follows the id, so a1 gets Title a1, which the loaded articles are checked
		// against.
		d.title = id == null ? null : "Title " + id;
		return d;
	}

	/**
	 * Every section gets the manifest's version, and the folio id is always folio-1.
	 */
	private static FolioDescriptor manifest(int version, String[] sections, ArticleDescriptor... parts) {
		FolioDescriptor d = new FolioDescriptor();
		d.id = "folio-1";
		d.serverVersion = version;
		for (String name : sections) {
			SectionDescriptor s = new SectionDescriptor();
			s.name = name;
			s.serverVersion = version;
			d.sectionDescriptors.add(s);
		}
		d.articleDescriptors.addAll(Arrays.asList(parts));
		return d;
	}

	@Test
	public void folioWithItsSectionsAndPartsLoadsBackFromTheDatabaseOnAFreshStart() throws Exception {
		// The section named by the empty string is the one parts with a null section join, as a2
		// and images do; that is why it holds two parts below.
		Folio folio = injected()._folioFactory.createFolio(manifest(1, new String[] { "", "extra" },
				part("a2", 2, null, 1, "m2"), part("a1", 1, "extra", 1, "m1"), part("images", null, null, 1, "m3")));
		folio.persist();

		// The process starts again: a new graph and database helper over the same database file.
		RuntimeEnvironment.getApplication().onCreate();
		// The folio is looked up by its manifest id in the new library model's map.
		Folio loaded = injected()._libraryModel.getFolios().get("folio-1");

		assertNotSame(folio, loaded);
		assertEquals(new HashSet<String>(Arrays.asList("", "extra")), loaded.getSections().keySet());
		assertEquals(3, loaded.getPartsMap().size());
		List<String> articles = new ArrayList<String>();
		// Articles come back ordered by index, so a1 (index 1) comes before a2 (index 2) although
		// a2 was listed first.
		for (Article article : loaded.getArticles()) {
			articles.add(article.getId() + " " + article.getTitle() + " " + article.getSection().getName());
			assertSame(loaded, article.getFolio());
		}
		// a2's section is named by the empty string, hence the trailing space in its entry.
		assertEquals(Arrays.asList("a1 Title a1 extra", "a2 Title a2 "), articles);
		assertEquals(2, loaded.getSections().get("").getPartsMap().size());
	}

	@Test
	public void manifestUpdateCreatesNewPartsMarksDroppedOnesAndSignalsTheChanges() throws Exception {
		Folio folio = injected()._folioFactory.createFolio(manifest(1, new String[] { "" },
				part("a1", 1, null, 1, "m1"), part("a2", 2, null, 1, "m2"), part("images", null, null, 1, "m3")));
		// Marks every part installed at version 1, passing the folio's modificationKey as these
		// setters take it, so the update has installed versions to compare against.
		for (FolioPart<?> part : folio.getPartsMap().values()) {
			part.setInstalledVersion(folio.modificationKey, 1);
			part.setInstalled(folio.modificationKey, true);
		}
		final List<String> changed = new ArrayList<String>();
		Signal.Handler<List<PropertyChange<Folio>>> handler = new Signal.Handler<List<PropertyChange<Folio>>>() {
			@Override
			public void onDispatch(List<PropertyChange<Folio>> changes) {
				for (PropertyChange<Folio> change : changes) {
					changed.add(change.getPropertyName());
				}
			}
		};
		folio.getChangedSignal().add(handler);

		// Version 2 changes a1, keeps a2, drops the images and adds a3 in a new section.
		FolioDescriptor update = manifest(2, new String[] { "", "bonus" },
				part("a1", 1, null, 2, "m1b"), part("a2", 2, null, 1, "m2"), part("a3", 3, "bonus", 2, "m4"));
		update.magazineTitle = "Renamed";
		// updateWith must return true for this update, which changes the folio.
		assertTrue(folio.updateWith(folio.modificationKey, update));

		// The changed properties include the title and the server version; the id is the same in
		// both manifests and must not be signalled.
		assertTrue(changed.containsAll(Arrays.asList("magazineTitle", "currentServerVersion")));
		assertFalse(changed.contains("id"));
		// a3 has index 3 and so is the third article, after a1 and a2.
		Article a3 = folio.getArticles().get(2);
		assertEquals("a3", a3.getId());
		assertSame(folio.getSections().get("bonus"), a3.getSection());
		FolioPart<?> images = null;
		for (FolioPart<?> part : folio.getPartsMap().values()) {
			images = "images".equals(part.getId()) ? part : images;
		}
		// The part dropped from the manifest stays in the parts map, with its current server
		// version set to -1.
		assertEquals(-1, images.getCurrentServerVersion());
		// What a section update downloads again: the changed part, not the unchanged one.
		assertTrue(folio.getArticles().get(0).canUpdate());
		// a2's server version is still 1, equal to its installed version, so it cannot update.
		assertFalse(folio.getArticles().get(1).canUpdate());
	}
}
