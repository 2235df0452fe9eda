package blackboard.data.discussionboard;

import blackboard.data.BbObjectDef;
import blackboard.platform.api.PublicAPI;

@PublicAPI
public interface ConferenceDef extends BbObjectDef
{
    /**
     * These strings are the attribute keys Conference passes to _bbAttributes. Each must stay
     * distinct, and renaming one changes the key under which that value is stored.
     */
    public static final String AREA = "Area";

    public static final String AVG_POST_POSITION = "avg_post_position";

    public static final String AVG_POST_SIZE = "avg_post_size";

    /** 
    * @deprecated the conference owner is derived from the conference type.
    */    
    @Deprecated
    public static final String CONFERENCE_OWNER = "Owner";
    
    /** 
    * @deprecated the conference owner is derived from the conference type.
    */
    @Deprecated
    public static final String CONFERENCE_OWNER_ID = "ConferenceOwnerId";

    public static final String DESCRIPTION = "Description";
    
    public static final String FORUMS = "Forums";

    /**
     * GROUP_ID and COURSE_ID together decide Conference.getType().
     */
    public static final String GROUP_ID = "GroupId";

    public static final String COURSE_ID = "CourseId";

    public static final String ICON = "Icon";

    public static final String IS_AVAILABLE = "IsAvailable";

    public static final String MAX_POST_SIZE = "max_post_size";

    public static final String MIN_POST_SIZE = "min_post_size";

    public static final String MOST_RECENT_POST = "most_recent_post";
    
    public static final String OWNER_TYPE = "OwnerType";

    public static final String POSITION = "Position";

    public static final String STATUS = "Status";

    public static final String TITLE = "Title";
}
