package com.brironix.subaru.drive.android;

import com.brironix.subaru.drive.android.library.operation.FolioArchive;
import com.brironix.subaru.drive.android.library.operation.FolioDownload;
import com.brironix.subaru.drive.android.library.operation.FolioUpdate;
import com.brironix.subaru.drive.android.library.operation.SectionDownload;
import com.brironix.subaru.drive.android.library.operation.SectionUpdate;
import com.brironix.subaru.drive.android.model.Article;
import com.brironix.subaru.drive.android.model.Folio;
import com.brironix.subaru.drive.android.model.OtherFolioPart;
import com.brironix.subaru.drive.android.model.Section;
import com.brironix.subaru.drive.android.model.Subscription;
import com.brironix.subaru.drive.android.persistence.ApplicationOpenHelper;
import com.j256.ormlite.dao.DaoManager;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app as tests start it: Robolectric creates the application anew for every test in one JVM,
 * so the statics that the app keeps for its one process (the database helper's instance count,
 * the DAOs bound to the last database) are cleared first. The app's own checks stay as they are.
 */
public class TestMainApplication extends MainApplication {

	/**
	 * Every class whose static _dao is cleared. A class with such a field left off this list keeps
	 * the DAO from the previous test's database.
	 */
	private static final Class<?>[] DAO_HOLDERS = {
		Folio.class, Article.class, Section.class, Subscription.class, OtherFolioPart.class,
		FolioDownload.class, FolioUpdate.class, FolioArchive.class, SectionDownload.class, SectionUpdate.class
	};

	@Override
	public void onCreate() {
		try {
			// Reset to 0 before super.onCreate, so the app's own check on its instance count sees
			// a fresh process.
			Field count = ApplicationOpenHelper.class.getDeclaredField("_instanceCount");
			count.setAccessible(true);
			((AtomicInteger) count.get(null)).set(0);
			for (Class<?> holder : DAO_HOLDERS) {
				Field dao = holder.getDeclaredField("_dao");
				dao.setAccessible(true);
				dao.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		// DaoManager keeps DAOs in a static cache; cleared so none from the last test's database
		// is handed out again.
		DaoManager.clearCache();
		// All clearing must come before this, because the app creates its helper and DAOs here.
		super.onCreate();
	}
}
