package blackboard.data.discussionboard;

import blackboard.data.BbObjectDef;
import blackboard.platform.api.PublicAPI;
import blackboard.util.lang.Prerelease;

/**
 * BbObjectDef for ConferenceStatus objects.
 * 
 */
@PublicAPI
@Prerelease
public interface ConferenceStatusDef extends BbObjectDef
{
    /**
     * Field Name to identify the total number of forums
     */
    public static final String FORUM_COUNT = "FORUM_COUNT";

    /**
     * Field Name to identify total number of participants/users for the current conference
     */
    public static final String PARTICIPANT_COUNT = "PARTICIPANT_COUNT";

    /**
     * Field name to identify total number of messages for the current conference
     */
    public static final String MSG_COUNT = "MSG_COUNT";
}
