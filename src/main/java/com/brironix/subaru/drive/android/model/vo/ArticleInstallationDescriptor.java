package com.brironix.subaru.drive.android.model.vo;

/**
 * This class represents an {@link ArticleDescriptor} that has been installed on the current device.
 * 
 */
public class ArticleInstallationDescriptor extends ArticleDescriptor
{
    /**
     * Installation state on top of the descriptor; all three stay null until the article has been
     * installed locally.
     */
    public Boolean isInstalled = null;
    public Integer installedVersion = null;
    public String localStorageId = null;
}
