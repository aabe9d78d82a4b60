package com.brironix.subaru.drive.android.utils;

import android.annotation.SuppressLint;

import com.brironix.subaru.drive.android.foliomodel.Dimension;
import com.brironix.subaru.drive.android.foliomodel.SupportedOrientations;
import com.brironix.subaru.drive.android.foliomodel.TargetDimension;
import com.brironix.subaru.drive.android.library.model.LibraryModel;
import com.brironix.subaru.drive.android.model.Orientation;
import com.brironix.subaru.drive.android.model.vo.FolioDescriptor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class RenditionUtils
{
    @Inject FolioDescriptorUtils _folioDescriptorUtils;
    @Inject LibraryModel _libraryModel;
    @Inject DeviceUtils _deviceUtils;

    @Inject public RenditionUtils(){}

    /**
     * Given a list of foliodescriptors, reduces the list to one folio descriptor per issue,
     * keeping the rendition that best fits the device display space.
     *
     * @param foliolist
     * @return
     */
    @SuppressLint("UseSparseArrays")
    public List<FolioDescriptor> filterFolioByRenditions(List<FolioDescriptor> foliolist)
    {
        // Keyed by issue id (plus subpath for stage folios); the returned list follows HashMap
        // iteration order, not the input order.
        Map<String, FolioDescriptor> folios = new HashMap<String, FolioDescriptor>();
        Dimension portraitDisplaySpace = _deviceUtils.getPortraitDisplaySpace();
        Dimension landscapeDisplaySpace = _deviceUtils.getLandscapeDisplaySpace();
        Orientation defaultOrientation = _deviceUtils.getDefaultOrientation();
        for (FolioDescriptor curFolio : foliolist)
        {
            String key = curFolio.issueId;
            if (_folioDescriptorUtils.isStage(curFolio)) // DPS stage ignore bundle renditions (can contain the same issueIds)
                key += "_" + curFolio.subpath;
            // does map already have a foliodescriptor with this issueId?
            FolioDescriptor oldFolio = folios.get(key);
            // The first folio seen for a key is kept as is; later ones replace it only under the
            // rules below.
            if (oldFolio == null)
            {    // No folio descriptor in folies map with this key, so straightup add new one.
                folios.put(key, curFolio);
            }
            else
            {
                // if old folio is not viewable, or the new folio is viewable,
                if (!_folioDescriptorUtils.isViewable(oldFolio) || _folioDescriptorUtils.isViewable(curFolio))
                {
                    if (!_folioDescriptorUtils.isViewable(oldFolio) && _folioDescriptorUtils.isViewable(curFolio))
                    {
                        folios.put(key, curFolio);
                    }
                    else
                    {
                        // Both folios viewable, or both not viewable
                        // Compare and on a tie keep the one with the earlier date
                        int matchValue = compareFolioRenditions(curFolio, oldFolio, portraitDisplaySpace, landscapeDisplaySpace, defaultOrientation);
                        // Only a strictly better fit replaces the held folio; a negative result
                        // keeps the old one.
                        if (matchValue > 0)
                        {
                            // if cur folio is greater match value, then put in map
                            folios.put(key, curFolio);
                        }
                        else if (matchValue == 0)
                        {
                            Date oldDate = oldFolio.date;
                            Date curDate = curFolio.date;
                            // On a tie a dated folio beats an undated one, and between two dates
                            // the earlier wins; equal dates keep the folio already held.
                            if ((curDate!=null && oldDate == null) || (curDate!=null && oldDate!=null && curDate.before(oldDate)))
                            {
                                folios.put(key, curFolio);
                            }
                        }
                    }
                }
            }
        }
        // Empty input gives an empty list.
        return new ArrayList<FolioDescriptor>(folios.values());
    }

    /**
     * Given a single folio, return the size of that folio in pixels
     *
     * @param folio
     * @return
     */
    protected Integer getFolioPixelCount(FolioDescriptor folio)
    {
        // Area of the target rendition, e.g. 768 x 1024 gives 786432; the int product can overflow
        // for very large dimensions.
        TargetDimension targetDimensions = folio.targetDimensions;
        return targetDimensions.narrowDimension * targetDimensions.wideDimension;
    }

    /**
     * Returns an orientation:displayMatchCount map for the specified FolioDescriptor that is larger than the given device display space
     *
     * @param folio          The folio to check
     * @param portraitSpace  the available portrait display space
     * @param landscapeSpace the available landscape display space
     * @return
     */
    @SuppressLint("UseSparseArrays")
    protected Map<Orientation, Integer> largerThanDisplaySpace(FolioDescriptor folio, Dimension portraitSpace, Dimension landscapeSpace)
    {
        // Both orientations start at 0 so callers can always add the two values without a null
        // check.
        Map<Orientation, Integer> matchValues = new HashMap<Orientation, Integer>();
        matchValues.put(Orientation.LANDSCAPE, 0);
        matchValues.put(Orientation.PORTRAIT, 0);
        // A null result counts as supporting both orientations.
        SupportedOrientations supportedOrientations = _folioDescriptorUtils.evaluateSupportedOrientations(folio);
        TargetDimension targetDimensions = folio.targetDimensions;
        // Portrait compares narrow to width and wide to height; each orientation adds at most 1,
        // so the sum ranges over 0 to 2.
        if ((supportedOrientations == null || supportedOrientations == SupportedOrientations.BOTH || supportedOrientations == SupportedOrientations.PORTRAIT_ONLY) && targetDimensions.narrowDimension >= portraitSpace.width && targetDimensions.wideDimension >= portraitSpace.height)
        {
            matchValues.put(Orientation.PORTRAIT, 1);
        }
        // Landscape swaps the pairing: narrow against height, wide against width.
        if ((supportedOrientations == null || supportedOrientations == SupportedOrientations.BOTH || supportedOrientations == SupportedOrientations.LANDSCAPE_ONLY) && targetDimensions.narrowDimension >= landscapeSpace.height && targetDimensions.wideDimension >= landscapeSpace.width)
        {
            matchValues.put(Orientation.LANDSCAPE, 1);
        }

        return matchValues;
    }

    /**
     * Returns the amount of letterboxed space (in area) for a given folio descriptor on a display space
     *
     * @param folio          The folio to check
     * @param portraitSpace  the available portrait display space
     * @param landscapeSpace the available landscape display space
     * @return
     */
    @SuppressLint("UseSparseArrays")
    protected Map<Orientation, Integer> getFolioLetterBoxArea(FolioDescriptor folio, Dimension portraitSpace, Dimension landscapeSpace)
    {
        // An unsupported orientation keeps MAX_VALUE, so it always loses the smallest-letterbox
        // comparison.
        Map<Orientation, Integer> areaMap = new HashMap<Orientation, Integer>();
        // Default all spaces to the maximum area
        areaMap.put(Orientation.LANDSCAPE, Integer.MAX_VALUE);
        areaMap.put(Orientation.PORTRAIT, Integer.MAX_VALUE);

        SupportedOrientations supportedOrientations = _folioDescriptorUtils.evaluateSupportedOrientations(folio);
        TargetDimension targetDimensions = folio.targetDimensions;
        if (supportedOrientations == null || supportedOrientations == SupportedOrientations.BOTH || supportedOrientations == SupportedOrientations.PORTRAIT_ONLY)
        {
            // Compute based on expected width
            int scaledHeight = (int) ((float) targetDimensions.narrowDimension * portraitSpace.height / targetDimensions.wideDimension);
            int potentialArea;
            if (scaledHeight > portraitSpace.width)
            {
                // clipping width
                int scaledWidth = (int) ((float) targetDimensions.wideDimension * portraitSpace.width / targetDimensions.narrowDimension);
                potentialArea = portraitSpace.width * (portraitSpace.height-scaledWidth);
            }
            else
            {
                potentialArea = portraitSpace.height * (portraitSpace.width - scaledHeight);
            }
            areaMap.put(Orientation.PORTRAIT, potentialArea);
        }
        if (supportedOrientations == null || supportedOrientations == SupportedOrientations.BOTH || supportedOrientations == SupportedOrientations.LANDSCAPE_ONLY)
        {
            // Same scheme as portrait with narrow and wide swapped, because the landscape height
            // maps to the narrow side.
            int scaledHeight = (int) ((float) targetDimensions.wideDimension * landscapeSpace.height / targetDimensions.narrowDimension);
            int potentialArea;
            if (scaledHeight > landscapeSpace.width)
            {
                // clipping width
                int scaledWidth = (int) ((float) targetDimensions.narrowDimension * landscapeSpace.width / targetDimensions.wideDimension);
                potentialArea = landscapeSpace.width * (landscapeSpace.height-scaledWidth);
            }
            else
            {
                potentialArea = landscapeSpace.height * (landscapeSpace.width - scaledHeight);
            }
            areaMap.put(Orientation.LANDSCAPE, potentialArea);
        }
        return areaMap;
    }

    /**
     * Returns an orientation:displayMatchCount map for the specified FolioDescriptor that match to the given device display space
     *
     * @param folio            The folio to check
     * @param portraitSpace    the available portrait display space
     * @param landscapeSpace   the available landscape display space
     * @param defaultOrientation the default orientation
     * @return
     */
    @SuppressLint("UseSparseArrays")
    protected Map<Orientation, Integer> matchDisplaySpace(FolioDescriptor folio, Dimension portraitSpace, Dimension landscapeSpace, Orientation defaultOrientation)
    {
        // Both orientations start at 0 so the two values can be summed directly.
        Map<Orientation, Integer> matchValues = new HashMap<Orientation, Integer>();
        matchValues.put(Orientation.LANDSCAPE, 0);
        matchValues.put(Orientation.PORTRAIT, 0);
        SupportedOrientations supportedOrientations = _folioDescriptorUtils.evaluateSupportedOrientations(folio);
        TargetDimension targetDimensions = folio.targetDimensions;
        // Only an exact pixel match counts here; a larger or smaller rendition scores 0.
        if ((supportedOrientations == null || supportedOrientations == SupportedOrientations.BOTH || supportedOrientations == SupportedOrientations.PORTRAIT_ONLY) && targetDimensions.narrowDimension == portraitSpace.width && targetDimensions.wideDimension == portraitSpace.height)
        {
            // An exact match in the default orientation scores 2, otherwise 1, so a
            // default-orientation match outranks the other orientation.
            matchValues.put(Orientation.PORTRAIT, defaultOrientation == Orientation.PORTRAIT ? 2 : 1);
        }
        if ((supportedOrientations == null || supportedOrientations == SupportedOrientations.BOTH || supportedOrientations == SupportedOrientations.LANDSCAPE_ONLY) && targetDimensions.narrowDimension == landscapeSpace.height && targetDimensions.wideDimension == landscapeSpace.width)
        {
            // only perference the default orientations
            matchValues.put(Orientation.LANDSCAPE, defaultOrientation == Orientation.LANDSCAPE ? 2 : 1);
        }

        return matchValues;
    }

    /**
     * Compares 2 folio rendition descriptors based on the following criteria
     * 1. Does the folio really match the display space
     * 2. If not, prefer the folio that is larger than the display space; if that does not decide, pick the one with more pixels
     * 3. If both folios are larger than the display space, pick the one with least letterboxing in the default orientation
     * 4. If there is still a tie, compare the letterboxing in the other orientation
     *
     * @param folio1           folio rendition descriptor
     * @param folio2           folio rendition 2
     * @param portraitSpace    portraitSpace
     * @param landscapeSpace   landscape display space
     * @param defaultOrientation device-specifrc default orientation
     * @return -1 if folio1 < folio2, 0 if equal, +1 if folio1 > folio 2
     */
    protected int compareFolioRenditions(FolioDescriptor folio1, FolioDescriptor folio2, Dimension portraitSpace, Dimension landscapeSpace, Orientation defaultOrientation)
    {
        // Find best folio rendition based on best display space orientation
        // Does the folio really match the display space
        Map<Orientation, Integer> matchValue1Map = matchDisplaySpace(folio1, portraitSpace, landscapeSpace, defaultOrientation);
        // Sum ranges over 0 to 3: at most 2 from the default orientation plus 1 from the other.
        Integer matchValue1 = matchValue1Map.get(Orientation.PORTRAIT)+matchValue1Map.get(Orientation.LANDSCAPE);
        Map<Orientation, Integer> matchValue2Map = matchDisplaySpace(folio2, portraitSpace, landscapeSpace, defaultOrientation);
        Integer matchValue2 = matchValue2Map.get(Orientation.PORTRAIT)+matchValue2Map.get(Orientation.LANDSCAPE);
        // If either folio matches exactly, the match score alone decides and size is never looked
        // at.
        if (matchValue1 > 0 || matchValue2 > 0)
        {
            return matchValue1.compareTo(matchValue2);
        }

        // Could either be larger or smaller
        Map<Orientation, Integer> sizeMatchValue1Map = largerThanDisplaySpace(folio1, portraitSpace, landscapeSpace);
        Integer sizeMatchValue1 = sizeMatchValue1Map.get(Orientation.PORTRAIT)+sizeMatchValue1Map.get(Orientation.LANDSCAPE);
        Map<Orientation, Integer> sizeMatchValue2Map = largerThanDisplaySpace(folio2, portraitSpace, landscapeSpace);
        Integer sizeMatchValue2 = sizeMatchValue2Map.get(Orientation.PORTRAIT)+sizeMatchValue2Map.get(Orientation.LANDSCAPE);
        // True when at least one folio is larger than the space in no orientation; only when both
        // are larger somewhere does letterboxing decide.
        if (sizeMatchValue1 * sizeMatchValue2 == 0)
        {
            // Unequal here means one folio is larger in some orientation and the other in none, so
            // the larger one wins.
            if (sizeMatchValue1 != sizeMatchValue2)
                return sizeMatchValue1.compareTo(sizeMatchValue2);
            else
            {
                // Same size match value.
                // choose the one with more pixels
                Integer pixelCount1 = getFolioPixelCount(folio1);
                // Both scores are 0, so the folio with more pixels, the closer one to filling the
                // screen, wins.
                Integer pixelCount2 = getFolioPixelCount(folio2);
                return pixelCount1.compareTo(pixelCount2);
            }
        }
        else
        {
            // Both expansions, so the folio that has least letterboxing should win
            Map<Orientation, Integer> spaceFill1Value = getFolioLetterBoxArea(folio1, portraitSpace, landscapeSpace);
            // The default orientation is compared first; the other orientation only breaks ties.
            Integer spaceFill1 = spaceFill1Value.get(defaultOrientation);
            Map<Orientation, Integer> spaceFill2Value = getFolioLetterBoxArea(folio2, portraitSpace, landscapeSpace);
            Integer spaceFill2 = spaceFill2Value.get(defaultOrientation);
            // need to reverse order matching becuase having letterboxing is the same as being smaller
            int compareVal = -1*spaceFill1.compareTo(spaceFill2);
            if (compareVal == 0)
            {
                // Assumes only PORTRAIT and LANDSCAPE; any other default is treated like landscape
                // for this tie-break.
                Orientation nondefaultOrienation = defaultOrientation == Orientation.PORTRAIT ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
                spaceFill1 = spaceFill1Value.get(nondefaultOrienation);
                spaceFill2 = spaceFill2Value.get(nondefaultOrienation);
                // need to reverse order matching becuase having letterboxing is the same as being smaller
                compareVal = -1*spaceFill1.compareTo(spaceFill2);
            }
            return compareVal;
        }
    }

}
