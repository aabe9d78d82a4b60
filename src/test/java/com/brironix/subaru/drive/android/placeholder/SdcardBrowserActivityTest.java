/*
 * Follows the side-load path end to end. The sample free folio folder is copied into external
 * storage, the library's menu opens the storage browser, and the browser's marked row is tapped.
 * The reader it starts is then checked for its visible title, its table of contents and its first
 * page. Each activity is built by Robolectric from the intent the previous one started, so the
 * test goes through the real intents.
 */
package com.brironix.subaru.drive.android.placeholder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brironix.subaru.drive.android.AppRun;
import com.brironix.subaru.drive.android.R;
import com.brironix.subaru.drive.android.content.CrossfadeView;
import com.brironix.subaru.drive.android.folioview.FolioActivity;
import com.brironix.subaru.drive.android.folioview.ReaderRun;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdcardBrowserActivityTest {

	/** Copies a folder tree, as a user copies a folio onto the device's storage. */
	private static void copy(File from, File to) throws Exception {
		// Files.walk yields the root first and each directory before its contents, so every folder
		// exists before files are copied into it. For example, sample-free/a/b.png lands at
		// to/a/b.png. Plain Files.copy fails if a target already exists, so the destination must
		// be absent.
		Path source = from.toPath();
		try (Stream<Path> paths = Files.walk(source)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				Files.copy(path, to.toPath().resolve(source.relativize(path).toString()));
			}
		}
	}

	@Test
	public void aSideLoadedFolioFolderOpensInTheReader() throws Exception {
		copy(new File(AppRun.SAMPLE_LIBRARY, "sample-free"), new File(Environment.getExternalStorageDirectory(), "sample-free"));
		AppRun.setUpHost(false);
		Activity library = AppRun.launch().get();
		shadowOf(library).clickMenuItem(R.id.load_local_folio);
		Intent intent = shadowOf(library).getNextStartedActivity();
		assertEquals(SdcardBrowserActivity.class.getName(), intent.getComponent().getClassName());
		Activity browser = Robolectric.buildActivity(SdcardBrowserActivity.class, intent).setup().get();

		// The list is the second child of the first child of the content root; these casts fail if
		// that layout changes.
		ListView folders = (ListView) ((ViewGroup) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
		List<String> texts = AppRun.visibleTexts(folders);
		// the folder that opens is the one marked
		List<String> marked = new ArrayList<String>();
		for (int i = 0; i < folders.getChildCount(); i++) {
			TextView row = (TextView) folders.getChildAt(i);
			// A row counts as marked only if its background is a ColorDrawable of exactly
			// Color.GREEN.
			if (row.getBackground() instanceof ColorDrawable && ((ColorDrawable) row.getBackground()).getColor() == Color.GREEN) {
				marked.add(row.getText().toString());
			}
		}
		assertEquals("[sample-free]", marked.toString());
		// The click position is taken from the visible texts, so this relies on them being listed
		// in row order, one per row.
		shadowOf(folders).performItemClick(texts.indexOf("sample-free"));
		intent = shadowOf(browser).getNextStartedActivity();
		Activity reader = Robolectric.buildActivity(FolioActivity.class, intent).setup().get();

		assertFalse(reader.isFinishing());
		// The reader's screen is expected to show exactly one text at start, the folder name.
		assertEquals("[sample-free]", AppRun.visibleTexts(reader.getWindow().getDecorView()).toString());
		ListView toc = (ListView) reader.findViewById(R.id.folioview_tocdrawer);
		List<String> articles = new ArrayList<String>();
		for (int i = 0; i < toc.getChildCount(); i++) {
			articles.addAll(AppRun.visibleTexts(toc.getChildAt(i)));
		}
		// Only drawer rows that already exist as children are read, in child order, and their
		// texts are appended in turn.
		assertEquals("[Free, Overlays, Free, Pages, Free, Web Page]", articles.toString());
		// The articles show their pages, not the info shown while an article is not yet there:
		// the first page, across the screen, once its image is ready.
		assertNull(reader.findViewById(R.id.articleInfoTitle));
		final ViewGroup page = ReaderRun.find(ReaderRun.articleView(reader, 0), CrossfadeView.class);
		assertEquals(reader.getWindow().getDecorView().getWidth(), page.getWidth());
		// The page has two children that it crossfades between, and either one being shown means
		// the image is ready; idleUntil gives up after 5000 ms.
		assertTrue(ReaderRun.idleUntil(() -> page.getChildAt(0).isShown() || page.getChildAt(1).isShown(), 5000));
	}
}
