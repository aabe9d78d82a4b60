/*
 * Maps purchase kinds between two string forms: the tracking name returned by toString and the
 * entitlement notation a Folio reports. calculateDownloadEntitlementType checks the folio's free
 * flag first and otherwise looks the notation up, while fromString converts from the tracking
 * name.
 */
package com.brironix.subaru.drive.android.analytics;

import com.brironix.subaru.drive.android.model.Folio;

@SuppressWarnings("javadoc")
public enum PurchaseType
{
    SINGLE("single","receipt"),
    SUBSCRIPTION("subscription","subscription"),
    FREE("free","free"),
    EXTERNAL("external","integrator"),
    PROMOTION("promotion","promotion"),
    OTHER("other","other"),
    UNKNOWN(null,null);

    
    String _purchaseType;
    String _viewerPurchaseTypeNotation;
    
    private PurchaseType(String type, String entitlementType)
    {
        _purchaseType = type;
        _viewerPurchaseTypeNotation = entitlementType;
    }
    
    
    @Override
    public String toString()
    {
        return _purchaseType;
    }
    
    public String getViewerPurchaseTypeNotation()
    {
    	return _viewerPurchaseTypeNotation;
    }
    
    public static PurchaseType calculateDownloadEntitlementType(Folio folio)
    {
        if(folio.isFree())
        {
            return PurchaseType.FREE;
        }
        return PurchaseType.getPurchaseType(folio.getEntitlementType());
    }

    public static PurchaseType getPurchaseType(String entitlementType) {
		for (PurchaseType thisType : PurchaseType.values())
		{
			// UNKNOWN is skipped first because its notation is null and calling equals on it would
			// throw; a null or unmatched entitlementType falls through to UNKNOWN.
			if(thisType!=PurchaseType.UNKNOWN && thisType._viewerPurchaseTypeNotation.equals(entitlementType))
			{
				return thisType;
			}
		}
		return PurchaseType.UNKNOWN;
	}
	
    public static PurchaseType fromString(String value) 
    {
        if (value != null)
        {
            value = value.trim();
            for (PurchaseType t : PurchaseType.values()) 
            {
                // The match is trimmed and case-insensitive, so " Single " gives SINGLE; UNKNOWN's
                // null name never matches, and an unmatched value returns null, not UNKNOWN.
                if (value.equalsIgnoreCase(t.toString())) 
                {
                    return t;
                }
            }
        } 

        return null; 
       
    }
	
}
