/*
 * Extends a folio description with device install state: an installed flag, the installed version,
 * a local storage id, and installed-side article and section lists that start empty rather than
 * null.
 */
package com.brironix.subaru.drive.android.model.vo;

import java.util.ArrayList;
import java.util.List;

public class FolioInstallationDescriptor extends FolioDescriptor
{
    public Boolean          isInstalled        = null;
    public Integer          installedVersion  = null;
    public String           localStorageId    = null;

    public List<ArticleInstallationDescriptor>  articleInstallationDescriptors        = new ArrayList<ArticleInstallationDescriptor>();
    public List<SectionInstallationDescriptor>  sectionInstallationDescriptors        = new ArrayList<SectionInstallationDescriptor>();
    
}
