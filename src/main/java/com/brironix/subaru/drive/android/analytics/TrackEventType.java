/*
 * Enumerates the analytics events, each with a display name returned by toString, a short name,
 * and a numeric index that getKey turns into a key. Entries with a null short name all carry index
 * 0, and some other entries also use 0 or repeat an index, so keys are not unique per constant.
 * isFolioRelatedEvent checks membership in a fixed set of folio-floor events.
 */
package com.brironix.subaru.drive.android.analytics;

import java.util.EnumSet;

@SuppressWarnings("javadoc")
public enum TrackEventType
{
    /* Global */
    ANALYTICS_ENABLED("Helper Event",null,0),
    APP_INSTALL("App Installation","AppInstall",3),
    APP_START("App Startup","AppStartup",1),
    /**
     * Several short names are padded with trailing spaces to ten characters, for example "AppClose
     * ", and the padding is part of what getShortEventName returns; others such as "DldPause" are
     * shorter.
     */
    APP_CLOSE("App Close","AppClose  ",5),
    APP_URL_CLICK("URL Clicks","URLClicks ",31),
    
    /* App floor */
    FOLIO_PURCHASE_START("Issue Purchase Started","PurStart  ",6),
    FOLIO_PURCHASE_COMPLETE("Issue Purchase Completed","PurComplet",7),
    FOLIO_DOWNLOAD_START("Issue Download Started","DldStart  ",8),


    FOLIO_DOWNLOAD_COMPLETE("Issue Download Completed","DldComplet",9),
    FOLIO_DOWNLOAD_FAIL("Issue Download Terminal Error","DldTermErr",10),
    AUDIO_STARTED("Audio Started","AudioStart",13),
    AUDIO_STOPPED("Audio Stopped","AudioStop ",14),
    
    /* App floor - distinguishes recoverable from terminal download errors */
    FOLIO_DOWNLOAD_RECOVERABLE_ERROR("Issue Download Recoverable Error","DldRecErr ",28),
    
    /* App floor - download state events */
    FOLIO_DOWNLOAD_CANCEL("Issue Download Cancelled","DldCancel ",26),
    FOLIO_DOWNLOAD_HELPER("Issue Download State","DldState  ",29),
    /**
     * With index 0, getKey returns "event0" for these entries, the same key the helper events
     * produce.
     */
    FOLIO_DOWNLOAD_RESUME("Issue Download Resume","DldResume ",0),
    FOLIO_DOWNLOAD_PAUSE("Issue Download Pause (Helper)","DldPause",0),

    /* Folio floor internal */
    FOLIO_LOADED("Helper Event",null,0), //internal only; aggregate folio data
    
    /* Folio floor */
    FOLIO_CONTENT_VIEW("Content View","ContView  ",2),
    FOLIO_CONTENT_BROWSE("Content Browse","ContBrowse",4),
    FOLIO_AD_VIEW("Ad View","AdView    ",24),
    FOLIO_EDIT_VIEW("Edit View","EditView  ",35),
    FOLIO_VIDEO_START("Video Started","VideoStart",11),
    FOLIO_VIDEO_RESUME("Video Resume (Helper)","VideoResum",0),
    FOLIO_VIDEO_SEGMENT("Video Segment","VideoSeg  ",0),
    FOLIO_VIDEO_PAUSE("Video Pause (Helper)","VideoPause",0),
    FOLIO_VIDEO_STOP("Video Stopped","VideoStop",12),
    
    /* Folio floor - per-article events */
    FOLIO_AUDIO_START("Audio Started","AudioStart",13),
    FOLIO_AUDIO_STOP("Audio Stopped","AudioStop ",14),
    FOLIO_OVERLAY_START("Overlay Started","OverStart",15),
    FOLIO_OVERLAY_STOP("Overlay Stopped","OverStop",16),
    FOLIO_SOCIAL_SHARE("Article Social Share","SocialShar",27),
    FOLIO_ARTICLE_END_REACHED("End of article reached","EndArticle", 30),
    /**
     * Shares index 31 and its display name with APP_URL_CLICK; the short name differs only by
     * lacking the trailing space.
     */
    FOLIO_URL_CLICK("URL Clicks","URLClicks", 31),
    
            
    /* Non-standard API stuff */
    CUSTOM("Helper Event",null,0),
    /**
     * Indexes run 46 to 50 for the first five custom events and then jump to 96 to 100 for the
     * last five.
     */
    CUSTOM_EVENT1("Custom Event 1","CustEvent1",46),
    CUSTOM_EVENT2("Custom Event 2","CustEvent2",47),
    CUSTOM_EVENT3("Custom Event 3","CustEvent3",48),
    CUSTOM_EVENT4("Custom Event 4","CustEvent4",49),
    CUSTOM_EVENT5("Custom Event 5","CustEvent5",50),
    CUSTOM_EVENT6("Custom Event 6","CustEvent6",96),
    CUSTOM_EVENT7("Custom Event 7","CustEvent7",97),
    CUSTOM_EVENT8("Custom Event 8","CustEvent8",98),
    CUSTOM_EVENT9("Custom Event 9","CustEvent9",99),
    CUSTOM_EVENT10("Custom Event 10","CustEvent10",100),
    
    /* Helper Events */
    ACTIVITY_START("Helper Start Activity",null,0),
    ACTIVITY_PAUSE("Helper Pause Activity",null,0),
    ACTIVITY_RESUME("Helper Resume Activity",null,0),
    ACTIVITY_STOP("Helper Stop Activity",null,0),
    ACTIVITY_DESTROYED("Helper Event",null,0);
    
    
    
    private final String _name;
    private final String _shortName;
    private final int _index;
    
    private TrackEventType(String name, String shortName, int index)
    {
        _name=name;
        _shortName=shortName;
        _index=index;
    }
    
    /**
     * FOLIO_LOADED and every download and purchase event are left out, so isFolioRelatedEvent
     * returns false for them.
     */
    private static EnumSet<TrackEventType> folioRelatedEvents = EnumSet.of(FOLIO_AD_VIEW, FOLIO_AUDIO_START, FOLIO_AUDIO_STOP, FOLIO_CONTENT_BROWSE, FOLIO_CONTENT_VIEW, FOLIO_EDIT_VIEW, FOLIO_OVERLAY_START, FOLIO_OVERLAY_STOP, FOLIO_SOCIAL_SHARE, FOLIO_URL_CLICK, FOLIO_VIDEO_PAUSE, FOLIO_VIDEO_START, FOLIO_VIDEO_STOP, FOLIO_VIDEO_RESUME, FOLIO_VIDEO_SEGMENT, FOLIO_ARTICLE_END_REACHED);
    
    public static boolean isFolioRelatedEvent(TrackEventType eventType){
    	return folioRelatedEvents.contains(eventType);
    }

	/**
	 * Display names are not unique; "Helper Event" belongs to five constants, so this text cannot
	 * identify a single constant.
	 */
	@Override
	public String toString()
	{
		return _name;
	}
	
    /**
     * The key comes from the index alone, for example FOLIO_PURCHASE_START with index 6 gives
     * "event6"; TrackEvent.getEventsString joins these keys with commas.
     */
    public String getKey()
    {
        return "event"+_index;
    }
	
	public String getShortEventName()
	{
	    return _shortName;
	}
	
}
