/*
 * Serializable value holder for one folio: format and viewer versions, orientation and binding,
 * dates, store and pricing metadata, subscriber data, and lists of its articles and sections.
 * articleDescriptors and sectionDescriptors start as empty lists, so callers can add to them
 * without a null check. downloadSize has no initializer but, as an object field, still defaults to
 * null.
 */
package com.brironix.subaru.drive.android.model.vo;

import com.brironix.subaru.drive.android.foliomodel.SupportedOrientations;
import com.brironix.subaru.drive.android.foliomodel.TargetDimension;
import com.brironix.subaru.drive.android.model.DistributionState;
import com.brironix.subaru.drive.android.utils.Version;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FolioDescriptor implements Serializable
{
    /**
     * Primitive flag defaulting to false, the only field here that can never be null.
     */
    public boolean updateOnly        = false;
    
    public String id                 = null;
    public Version formatVersion     = null;
    public Version targetViewerVersion = null;
    public SupportedOrientations orientation = null;
    public Boolean isRightBinding    = null;
    public TargetDimension targetDimensions = null;     // The target width and height measured in pixels to view Folio content
    public Date date                 = null;
    public Date lastUpdated          = null;
    public File root                 = null;
    public List<ArticleDescriptor>  articleDescriptors        = new ArrayList<ArticleDescriptor>();
    public List<SectionDescriptor>  sectionDescriptors        = new ArrayList<SectionDescriptor>();
    public String magazineTitle      = null;
    public String folioNumber        = null;
    public String description        = null;
    public String storeDescription   = null;
    public String issueTitle         = null;
    public String subpath            = null;
    public String filter             = null;
    public Date coverDate            = null;
    public String productId          = null;
    public Long downloadSize;
    public Boolean isFree            = null;
    public Integer serverVersion      = null;
    public Boolean hasSections       = null;
    /**
     * Null until a distribution state is assigned.
     */
    public DistributionState distributionState  = null;
    /**
     * Preview versions per orientation, null when absent.
     */
    public Integer landscapePreviewVersion = null;
    public Integer portraitPreviewVersion = null;
    
    public String issueId            = null;
    public String price 		     = null;
    /**
     * Price values, including the micros amount, stay as strings, so this class does no numeric
     * parsing.
     */
    public String priceAmountMicros  = null;
    public String priceCurrencyCode  = null;
    public String entitlementType    = null;
    
    public String subscriberId       = null;
    public String subscriberType     = null;

}
