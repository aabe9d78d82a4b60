package com.brironix.subaru.drive.android.utils;

import com.google.common.base.Strings;
import com.brironix.subaru.drive.android.foliomodel.SupportedOrientations;
import com.brironix.subaru.drive.android.library.model.LibraryModel;
import com.brironix.subaru.drive.android.model.Folio;
import com.brironix.subaru.drive.android.model.vo.ArticleDescriptor;
import com.brironix.subaru.drive.android.model.vo.FolioDescriptor;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Utils for FolioDescriptors
 */
@Singleton
public class FolioDescriptorUtils
{
	@Inject LibraryModel _libraryModel;
	
	@Inject
	public FolioDescriptorUtils() {}
	
	/**
	 * Evaluate the supported orientations of the folio
	 */
	public SupportedOrientations evaluateSupportedOrientations(FolioDescriptor folioDescriptor)
	{
		SupportedOrientations evaluated = null;

		// An empty descriptor list gives null. The first article's value seeds the result and is
		// combined with itself in the loop.
		if (!folioDescriptor.articleDescriptors.isEmpty())
		{
			evaluated = folioDescriptor.articleDescriptors.get(0).orientations;

			for (ArticleDescriptor articleDescriptor : folioDescriptor.articleDescriptors)
			{
				// Articles without orientations are ignored, but a null first entry leaves the
				// seed null.
				if (articleDescriptor.orientations != null)
				{
					evaluated = SupportedOrientations.lowestCommonSupportedOrientation(evaluated, articleDescriptor.orientations);

					// No orientation is common to all articles, so stop early.
					if (evaluated == SupportedOrientations.NONE)
					{
						break;
					}
				}
			}
		}
		
		return evaluated;
	}
	
	/**
	 * Evaluate if a FolioDescriptor is viewable based on related Folio.
	 * 
	 * @see Folio#isViewable
	 * 
	 * @return true if the related Folio is viewable
	 */
	public boolean isViewable(FolioDescriptor folioDescriptor)
	{
		// Descriptors without a matching folio in the library count as not viewable.
		Folio folio = _libraryModel.getFolios().get(folioDescriptor.id);
		return folio == null ? false : folio.isViewable();
	}
	
	/**
	 * Test a folio descriptor if its subpath is not null or empty indicates this is a stage folio 
	 */
	public boolean isStage(FolioDescriptor folioDescriptor)
	{
		return !Strings.isNullOrEmpty(folioDescriptor.subpath);
	}
}
