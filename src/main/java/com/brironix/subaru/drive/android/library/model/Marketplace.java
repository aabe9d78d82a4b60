package com.brironix.subaru.drive.android.library.model;

/**
 * Defines supported marketplaces.
 * 
 */
public enum Marketplace
{
	/**
	 * Amazon marketplace
	 */
	AMAZON,

	/**
	 * Google marketplace
	 */
	GOOGLE, 
	
	/**
	 * Samsung marketplace
	 */
	SAMSUNG,
	
	/**
	 * No marketplace.
	 */
	NONE
}
