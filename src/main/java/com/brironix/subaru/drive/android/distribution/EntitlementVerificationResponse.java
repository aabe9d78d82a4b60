package com.brironix.subaru.drive.android.distribution;

import com.brironix.subaru.drive.android.model.vo.FolioDescriptor;

/**
 * Reply of the fulfillment server to an entitlement verification: the folio's current descriptor
 * and the nonce that the download-complete report must carry.
 */
public class EntitlementVerificationResponse
{
	/**
	 * Null when the reply has no folio element.
	 */
	public FolioDescriptor folioDescriptor = null;
	/**
	 * Null when the reply has no downloadCompleteNonce element.
	 */
	public String downloadCompleteNonce = null;
}
