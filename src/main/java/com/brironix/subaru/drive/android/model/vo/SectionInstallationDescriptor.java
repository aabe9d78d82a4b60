/*
 * Adds an installed flag, installed version and local storage id to a section, all starting null.
 */
package com.brironix.subaru.drive.android.model.vo;

public class SectionInstallationDescriptor extends SectionDescriptor
{
    
    public Boolean          isInstalled        = null;
    public Integer          installedVersion  = null;
    public String           localStorageId    = null;
}
