/*
 * Names the attribute keys under which ForumStatus stores its values. Each string here equals a
 * literal key that ForumStatus uses in its constructor and accessors. Changing a value here
 * without changing ForumStatus would make lookups by these constants miss the stored attribute.
 */
package blackboard.data.discussionboard;

import blackboard.data.BbObjectDef;
import blackboard.platform.api.PublicAPI;

@PublicAPI
public interface ForumStatusDef extends BbObjectDef {
    /**
     * The keys mix CamelCase and snake_case, and each must be kept exactly as written.
     */
    public static final String TOTAL_COUNT = "TotalCount";
    public static final String READ_COUNT = "ReadCount";
    public static final String TOTAL_PARTICIPANT = "TotalParticipant";
    public static final String POSITION = "Position";
    public static final String IS_ENABLED = "IsEnabled";
    public static final String MOST_RECENT_POST = "most_recent_post";
    public static final String MAX_POST_SIZE = "max_post_size";
    public static final String MIN_POST_SIZE = "min_post_size";
    public static final String AVG_POST_SIZE = "avg_post_size";
    public static final String AVG_POST_POSITION = "avg_post_position";
    public static final String GRADE = "grade";
    public static final String FORUM_COUNT = "forum_count";
    public static final String MSG_COUNT = "msg_count";
    public static final String READ_STATE_IND = "read_state_ind";
}
