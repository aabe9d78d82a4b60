/*
 * Extends Content without adding any members, serving as a marker type.
 */
package com.brironix.subaru.drive.android.model;

public interface PartGroup extends Content
{
}
