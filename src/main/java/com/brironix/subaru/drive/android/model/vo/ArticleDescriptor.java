/*
 * Serializable value holder for one article of a folio. It carries server identity and revision,
 * download size and checksum, page and tile layout per orientation, table-of-contents text and
 * media flags, thumbnails, tags and extra metadata, and the article's root path. Every field is
 * public and starts as null, so null marks a value that was not supplied, and any Integer, Long or
 * Boolean must be checked before unboxing. FolioDescriptor.articleDescriptors holds these, and
 * ArticleInstallationDescriptor adds device install state on top.
 */
package com.brironix.subaru.drive.android.model.vo;

import com.brironix.subaru.drive.android.foliomodel.LayoutType;
import com.brironix.subaru.drive.android.foliomodel.SupportedOrientations;
import com.brironix.subaru.drive.android.foliomodel.TargetDimension;
import com.brironix.subaru.drive.android.foliomodel.Tile;
import com.brironix.subaru.drive.android.utils.Version;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ArticleDescriptor implements Serializable
{
    /*
     * Commonly used identifiers
     */
    public String                       id                        = null;
    /**
     * Server-side identifier and revision number, kept apart from the local id above.
     */
    public String                       serverId                  = null;
    public Integer                      serverVersion             = null;
    /**
     * Sizes are Long rather than long so null can mark an unknown size; unboxing a null here
     * throws NullPointerException.
     */
    public Long                         downloadSize              = null;
    public Long                         uncompressedSize          = null;
    public String                       md5                       = null;
    public String                       section                   = null;
    /**
     * Null when no priority was given; DownloadPriority.fromString also returns null for text that
     * matches no constant.
     */
    public DownloadPriority             downloadPriority          = null;
    public Integer                      index                     = null;
    /*
     * Optional fields
     */
    public Integer                      portraitPages             = null;
    public Integer                      landscapePages            = null;

    /**
     * Tile lists per orientation are left null, not empty, when absent.
     */
    public List<Tile>                   portraitTiles             = null;
    public List<Tile>                   landscapeTiles            = null;

    /**
     * Layout policy and smooth-scrolling flag are kept separately for each orientation.
     */
    public LayoutType                   portraitLayoutPolicy      = null;
    public SupportedOrientations        orientations              = null;
    public Boolean                      isPortraitSmoothscrolling = null;
    public LayoutType                   landscapeLayoutPolicy     = null;
    public Boolean                      isLandscapeSmoothscrolling= null;
    /*
     * Descriptive fields
     */
    public String                       title                     = null;
    public String                       description               = null;
    public String                       author                    = null;
    public String                       kicker                    = null;
    public Boolean                      hasPhoto                  = null;
    public Boolean                      hasVideo                  = null;
    public Boolean                      hasAudio                  = null;
    public Boolean                      hasSlideshow              = null;
    public Boolean                      isAdvertisement           = null;
    public Boolean                      hideFromToc               = null;
    public TargetDimension              targetDimensions          = null;
    public Version                      formatVersion             = null;
    public Version                      targetViewerVersion       = null;
    public String                       portraitThumbnail         = null;
    public String                       landscapeThumbnail        = null;
    public String                       tocThumbnail              = null;
    public Date                         lastUpdated               = null;
    public Boolean                      alwaysDisplayOverlays     = null;
    public Boolean                      enableZooming             = null;
    /**
     * Concrete ArrayList and HashMap types are used instead of interfaces, which keeps the
     * declared field types Serializable.
     */
    public ArrayList <String>           tags                      = null;
    public ArrayList <String>           intents                   = null;
    public HashMap <String, String>     otherMetadata             = null;

    /*
     * Root path for this article relevant to the top of main folio folder.
     * ie.  "articles01.zip/articles/art001/_r.xml", root = "articles01.zip/articles/art001/"
     */
    public File                         root                      = null;
    
    //A flag to indicate whether the article is trusted
    public Boolean                      isTrustedContent          = null;
    
    /**
     * No-argument constructor; all state is set afterwards through the public fields.
     */
    public ArticleDescriptor() {
    }

}
