package com.brironix.subaru.drive.android.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.entitlement.EntitlementService;
import com.brironix.subaru.drive.android.utils.FileUtils;
import com.brironix.subaru.drive.android.utils.SharedPreferencesFactory;
import com.brironix.subaru.drive.android.utils.Version;
import com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class removes old data and migrates preferences and database tables on an update.
 */
@Singleton
public class UpgradeHelper
{
	@Inject
	EntitlementService _entitlementService;
	@Inject
	FileUtils _fileUtils;
	@Inject
	BackgroundExecutor _backgroundExecutor;
	@Inject
	SharedPreferencesFactory _sharedPreferencesFactory;

	protected Runnable _cleanUpLegacyFolios = new Runnable()
	{
		@Override
		public void run()
		{
			SharedPreferences upgradePreferences = _sharedPreferencesFactory.getSharedPreferences(
					"UpgradePrefs", Context.MODE_PRIVATE);
			File externalFilesDir = MainApplication.getAppContext().getExternalFilesDir(null);
			final String legacyFolderNames[] = new String[]{
					".library", ".previews", ".temp"
			};
			for (int i = 0; i < legacyFolderNames.length; i++)
			{
				String folderName = legacyFolderNames[i];
				File folderToDelete = _fileUtils.createFile(externalFilesDir, folderName);
				// Entries that are missing or are plain files are left alone, so only legacy
				// directories are removed.
				if (folderToDelete.exists() && folderToDelete.isDirectory())
				{
					_fileUtils.recursiveDelete(folderToDelete, null);
				}
			}
			SharedPreferences.Editor editor = upgradePreferences.edit();
			// The flag is set only after the deletion loop returns, so if the process dies first
			// the clean-up runs again on the next start. Running twice is harmless because missing
			// folders are skipped.
			editor.putBoolean("cleanUpLegacyFoliosDone", true);
			editor.apply();
		}
	};
	protected Runnable _cleanUpAbrilFolios = new Runnable()
	{
		@Override
		public void run()
		{
			SharedPreferences upgradePreferences = _sharedPreferencesFactory.getSharedPreferences(
					"UpgradePrefs", Context.MODE_PRIVATE);
			File externalFilesDir = MainApplication.getAppContext().getExternalFilesDir(null);
			File cacheDir = MainApplication.getAppContext().getCacheDir();
			// Both directories are deleted recursively as a whole, so any other data stored there
			// is lost too.
			_fileUtils.recursiveDelete(externalFilesDir, null);
			_fileUtils.recursiveDelete(cacheDir, null);
			SharedPreferences.Editor editor = upgradePreferences.edit();
			editor.putBoolean("cleanUpAbrilFoliosDone", true);
			editor.apply();
		}
	};

	/**
	 * Upgrades the viewer version. Starts the folio clean ups if needed, queues a device reregistration when upgrading from a version below 31.3 and an
	 * authentication when upgrading from a version below 31.4, and writes the current version into the shared preferences.
	 */
	public void upgradeViewer()
	{
		Version newVersion = MainApplication.VIEWER_VERSION;
		Version oldVersion = getOldVersion();
		// The clean-up runs on every call, not only when the version changed, because it is
		// guarded by its own done flag.
		cleanUpLegacyViewerFoliosIfNeeded();

		boolean cleanData = false;
		try
		{
			// The marker is a file name inside the assets folder "library"; if listing the folder
			// fails, cleanData stays false and nothing extra is deleted.
			cleanData = Arrays.asList(MainApplication.getAppContext().getAssets().list("library")).contains("cleanDataOnFirstUpgrade");
		}
		catch (IOException e)
		{
			// No error catching needed.
		}

		if (cleanData)
		{
			// This wipes the whole external files directory and the cache, not only folio folders,
			// so it runs at most once per install, guarded by the "cleanUpAbrilFoliosDone" flag.
			cleanUpAbrilFoliosIfNeeded();
		}

		if (!oldVersion.equals(newVersion))
		{
			Version initialVersion = new Version(0, 0, 0);
			// A stored version of 0.0.0 means no version was ever written. Without an entitlement
			// ticket this is a fresh install, so no reregistration or authentication is queued.
			if (oldVersion.equals(initialVersion) && !oldPreferencesFound())
			{
				setCurrentVersion();
			}
			else
			{
				// Version comparison is ordered, so an upgrade from 31.2 queues both the
				// reregistration and the authentication below, while one from 31.3 queues only the
				// authentication.
				if (oldVersion.compareTo(new Version(31, 3)) < 0)
				{
					_entitlementService.queueReregisterDevice();
				}

				if (oldVersion.compareTo(new Version(31, 4)) < 0)
				{
					_entitlementService.queueAuthenticate();
				}

				// After the upgrade is completed the new version is set.
				setCurrentVersion();
			}
		}
	}

	/**
	 * Upgrades the tables of the database step by step from the old version. If the assets request it, all folio related tables are dropped when upgrading from
	 * a version below 7.
	 *
	 * @param database
	 * 		The database that needs to be upgraded.
	 * @param oldVersion
	 * 		The old version that is upgraded from.
	 * @param newVersion
	 * 		The new version that is upgraded to.
	 */
	public void upgradeDatabase(final SQLiteDatabase database, final int oldVersion, final int newVersion)
	{
		// The steps are not exclusive: an old version of 1 runs every block from here down, in
		// order, so each block may rely on the schema left by the ones before it.
		if (oldVersion < 2)
		{
			if (tableExists(database, "article"))
			{
				// SQLite cannot alter a primary key in place, so the table is copied into a new
				// one keyed on localStorageId, and the new table is renamed. INSERT ... SELECT *
				// matches columns by position, so this column list must keep the exact order of
				// the old table.
				database.execSQL("CREATE TABLE `article_temp` (`articleScrollPosition` BLOB , `orientations` VARCHAR , `title` VARCHAR , " +
						"`description` TEXT , `author` VARCHAR , `kicker` VARCHAR , `hasPhoto` SMALLINT , `hasVideo` SMALLINT , `hasAudio` SMALLINT , " +
						"`hasSlideshow` SMALLINT , `isAdvertisement` SMALLINT , `hideFromToc` SMALLINT , `portraitPages` INTEGER , " +
						"`landscapePages` INTEGER , `portraitSmoothScrolling` SMALLINT , `landscapeSmoothScrolling` SMALLINT , " +
						"`targetDimensions` BLOB , `formatVersion` BLOB , `targetViewerVersion` BLOB , `portraitThumbnail` VARCHAR , " +
						"`landscapeThumbnail` VARCHAR , `tocThumbnail` VARCHAR , `lastUpdated` VARCHAR , `alwaysDisplayOverlays` SMALLINT , " +
						"`enableZooming` SMALLINT , `collectionData` TEXT , `index` INTEGER , `id` VARCHAR , `folioId` VARCHAR , " +
						"`section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , " +
						"`currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , " +
						"`tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , PRIMARY KEY (`localStorageId`) );");
				database.execSQL("INSERT INTO `article_temp` SELECT * FROM `article`;");
				database.execSQL("DROP TABLE `article`;");
				database.execSQL("ALTER TABLE `article_temp` RENAME TO `article`;");
			}

			if (tableExists(database, "otherfoliopart"))
			{
				database.execSQL("CREATE TABLE `otherfoliopart_temp` (`id` VARCHAR , " +
						"`folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , " +
						"`downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , " +
						"`currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , " +
						"PRIMARY KEY (`localStorageId`) );");
				database.execSQL("INSERT INTO `otherfoliopart_temp` SELECT * FROM `otherfoliopart`;");
				database.execSQL("DROP TABLE `otherfoliopart`;");
				database.execSQL("ALTER TABLE `otherfoliopart_temp` RENAME TO `otherfoliopart`;");
			}

			// The partdownload table is dropped without migrating its rows.
			database.execSQL("DROP TABLE IF EXISTS `partdownload`;");
		}
		if (oldVersion < 3)
		{
			if (tableExists(database, "folio"))
			{
				database.execSQL("ALTER TABLE `folio` ADD COLUMN `isInstantViewable` SMALLINT;");
				database.execSQL("ALTER TABLE `folio` ADD COLUMN `storeDescription` TEXT;");
			}
		}

		if (oldVersion < 4)
		{
			if (tableExists(database, "article"))
			{
				database.execSQL("ALTER TABLE `article` ADD COLUMN `isTrustedContent` SMALLINT;");
			}
			if (tableExists(database, "folio"))
			{
				database.execSQL("ALTER TABLE `folio` ADD `downloadEntitlementType` VARCHAR;");
				// Only installed folios (installedVersion > -1) get a value: free ones get 'free'
				// and paid ones copy entitlementType. Rows with any other isFree value stay NULL.
				database.execSQL(
						"UPDATE `folio` SET `downloadEntitlementType` = CASE `isFree` WHEN 1 THEN 'free' WHEN 0 THEN `entitlementType` END " +
								"WHERE `installedVersion` > -1;");
			}
		}
		if (oldVersion < 5)
		{
			if (tableExists(database, "folio"))
			{
				database.execSQL("ALTER TABLE `folio` ADD `priceAmountMicros` VARCHAR;");
				database.execSQL("ALTER TABLE `folio` ADD `priceCurrencyCode` VARCHAR;");
			}
		}

		if (oldVersion < 6)
		{
			if (tableExists(database, "folio"))
			{
				database.execSQL("ALTER TABLE `folio` ADD `shouldPersist` SMALLINT;");
				// Every existing row is marked to persist, so data kept before this version is not
				// treated as transient.
				database.execSQL("UPDATE `folio` SET `shouldPersist` = 1;");
				database.execSQL("ALTER TABLE `folio` ADD `volumeId` VARCHAR;");
				// Folios that are not installed lose their localRoot, and installed ones are
				// marked as stored on the 'internal' volume.
				database.execSQL("UPDATE `folio` SET `localRoot` = NULL WHERE `installedVersion` == -1;");
				database.execSQL("UPDATE `folio` SET `volumeId` = 'internal' WHERE `installedVersion` > -1;");
			}
			if (tableExists(database, "article"))
			{
				database.execSQL("ALTER TABLE `article` ADD `shouldPersist` SMALLINT;");
				database.execSQL("UPDATE `article` SET `shouldPersist` = 1;");
				database.execSQL("ALTER TABLE `article` ADD `volumeId` VARCHAR;");
			}
			if (tableExists(database, "section"))
			{
				database.execSQL("ALTER TABLE `section` ADD `shouldPersist` SMALLINT;");
				database.execSQL("UPDATE `section` SET `shouldPersist` = 1;");
				database.execSQL("ALTER TABLE `section` ADD `volumeId` VARCHAR;");
			}
			if (tableExists(database, "otherfoliopart"))
			{
				database.execSQL("ALTER TABLE `otherfoliopart` ADD `shouldPersist` SMALLINT;");
				database.execSQL("UPDATE `otherfoliopart` SET `shouldPersist` = 1;");
				database.execSQL("ALTER TABLE `otherfoliopart` ADD `volumeId` VARCHAR;");
			}
		}

		boolean cleanData = false;
		try
		{
			cleanData = Arrays.asList(MainApplication.getAppContext().getAssets().list("library")).contains("cleanDataOnFirstUpgrade");
		}
		catch (IOException e)
		{
			// No error catching needed.
		}
		// This is the same assets marker as in upgradeViewer. The folio tables are dropped after
		// the migrations above, so the migration work is discarded for those tables. Recreating
		// them is left to the caller.
		if (oldVersion < 7 && cleanData)
		{
			database.execSQL("DROP TABLE IF EXISTS `folio`;");
			database.execSQL("DROP TABLE IF EXISTS `article`;");
			database.execSQL("DROP TABLE IF EXISTS `otherfoliopart`;");
			database.execSQL("DROP TABLE IF EXISTS `section`;");
			database.execSQL("DROP TABLE IF EXISTS `foliodownload`;");
			database.execSQL("DROP TABLE IF EXISTS `sectiondownload`;");
			database.execSQL("DROP TABLE IF EXISTS `folioupdate`;");
			database.execSQL("DROP TABLE IF EXISTS `folioarchive`;");
			database.execSQL("DROP TABLE IF EXISTS `sectionupdate`;");
			database.execSQL("DROP TABLE IF EXISTS `subscription`;");
			database.execSQL("DROP TABLE IF EXISTS `foliopreviewrecord`;");
		}
	}

	/**
	 * Gives feedback if old entitlement preferences are found.
	 *
	 * @return Returns true if old preferences are found else false.
	 */
	private boolean oldPreferencesFound()
	{
		SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE);

		String authenticationTicket = preferences.getString("entitlementTicket", null);
		return (authenticationTicket != null);
	}

	/**
	 * Retrieves the old version from preferences if it exists else just returns the lowest possible version.
	 *
	 * @return Returns the old version or the lowest possible version.
	 */
	private Version getOldVersion()
	{
		SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
		// A missing entry falls back to 0.0.0, which upgradeViewer reads as "never written".
		return Version.fromString(preferences.getString("oldViewerVersion", "0.0.0"));
	}

	/**
	 * Sets the current viewer version in the shared preferences after an update.
	 */
	private void setCurrentVersion()
	{
		SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// apply() writes asynchronously, so a crash right after this call can lose the stored
		// version and the upgrade steps run again.
		editor.putString("oldViewerVersion", MainApplication.VIEWER_VERSION.toString());
		editor.apply();
	}

	/**
	 * Checks if the table with the given tableName already exists in the given database.
	 *
	 * @param database
	 * 		The database where the table is checked.
	 * @param tableName
	 * 		The name of the table.
	 * @return Returns true if the table exists else false.
	 */
	private boolean tableExists(final SQLiteDatabase database, final String tableName)
	{
		// sqlite_master also lists indexes, views and triggers, so an object of another type with
		// this name also counts as existing.
		Cursor cursor = database.rawQuery("SELECT `name` FROM `sqlite_master` WHERE `name` = ?;", new String[]{ tableName });
		if (cursor != null)
		{
			if (cursor.getCount() > 0)
			{
				cursor.close();
				return true;
			}
			cursor.close();
		}
		return false;
	}


	/**
	 * Removes the legacy folio folders in a background thread, unless this has already been done.
	 */
	protected void cleanUpLegacyViewerFoliosIfNeeded()
	{
		SharedPreferences upgradePreferences = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
		boolean preferenceCleanLegacyFolios = upgradePreferences.getBoolean("cleanUpLegacyFoliosDone", false);
		if (!preferenceCleanLegacyFolios)
		{
			_backgroundExecutor.execute(_cleanUpLegacyFolios);
		}
	}

	/**
	 * Deletes the external files and the cache of the app in a background thread, unless this has already been done.
	 */
	protected void cleanUpAbrilFoliosIfNeeded()
	{
		SharedPreferences upgradePreferences = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
		boolean preferenceCleanAbrilFolios = upgradePreferences.getBoolean("cleanUpAbrilFoliosDone", false);
		if (!preferenceCleanAbrilFolios)
		{
			_backgroundExecutor.execute(_cleanUpAbrilFolios);
		}
	}
}
