/*
 * Downloads a folio's library preview image for one orientation into the image loader's disc cache
 * and exposes the cached file's path. As an Operation, doWork gets the remote URL, finds its disc
 * cache file, downloads only when that file is missing, and records the absolute path.
 * postConstruct must run after injection, because the base class needs injected collaborators
 * before the folio is made owner.
 */
package com.brironix.subaru.drive.android.library.operation;

import android.graphics.Bitmap;
import android.os.Process;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.distribution.DistributionService;
import com.brironix.subaru.drive.android.folioview.controller.FolioViewUtils;
import com.brironix.subaru.drive.android.library.model.LibraryModel;
import com.brironix.subaru.drive.android.model.Folio;
import com.brironix.subaru.drive.android.model.Orientation;

import java.io.File;
import java.io.FileNotFoundException;

import javax.inject.Inject;

public class LoadPreview extends Operation<Void>
{
	private Folio _folio;
	private Orientation _orientation;
	

	@Inject
	ImageLoader _imageloader;

	@Inject
	DistributionService _distributionService;
	

	@Inject
	LibraryModel _libraryModel;
	
	@Inject
	FolioViewUtils _folioViewUtils;
	
	private String _previewImageURL;

	protected LoadPreview(Folio folio, Orientation orientation, int width, int height)
	{
		// false marks this operation as not state-changing.
		super(false);
		_folio = folio;
		_orientation = orientation;
		_imageloader = ImageLoader.getInstance();
	}

	@Override
	public void postConstruct()
	{
		super.postConstruct();
		// Runs after the base postConstruct has created the signals and registered with the
		// manager, so the owner registers a ready operation.
		setOwner(_folio);
	}

	@Override
	protected void doWork() throws Throwable
	{
		String remoteUrl = _distributionService.getLibraryPreviewURL(_folio, _orientation);
		// The cache file is derived from the URL whether or not it exists yet.
		File diskCacheEntry = _imageloader.getDiscCache().get(remoteUrl);
		if (!diskCacheEntry.exists())
		{
			DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Load Preview Operation] [%s] Starting download.",
					Process.myTid(), _folio.getId());
			// This blocks the executor thread until the image loads or fails.
			Bitmap bm = _imageloader.loadImageSync(remoteUrl);
			if (bm == null)
			{
				DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Load Preview Operation] [%s] download failed.",
						Process.myTid(), _folio.getId());
				// The exception makes run() store it and move the operation to FAILED.
				throw new FileNotFoundException(_folio.getId() + " download failed.");
			}
			else
			{
				DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Load Preview Operation] [%s] download success.",
						Process.myTid(), _folio.getId());
			}
		}
		// This is reached on a cache hit or a successful download.
		_previewImageURL = diskCacheEntry.getAbsolutePath();
	}
	
	/**
	 * Null until doWork has finished without throwing.
	 */
	public String getPreviewImagePath()
	{
		return _previewImageURL;
	}
}
