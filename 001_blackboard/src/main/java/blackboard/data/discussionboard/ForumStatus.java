/*
 * Holds one forum's activity statistics: total, read and unread message counts, participants,
 * post-size figures, most recent post time, grade and forum count. All values live in the
 * inherited _bbAttributes map under string keys that match the ForumStatusDef constants. The
 * constructor seeds each key with a default. The integer getters turn a missing value into 0.
 * getUnreadMessageCount is derived from the stored TotalCount and ReadCount rather than kept as
 * its own attribute.
 */
package blackboard.data.discussionboard;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.platform.api.PublicAPI;

import java.util.Calendar;

@PublicAPI
public class ForumStatus extends BbObject {
    private static final long serialVersionUID = 5180349848742831459L;

    /**
     * One shared DataType for the class, returned by getDataType for every instance.
     */
    public static final DataType DATA_TYPE = new DataType(ForumStatus.class);

    public DataType getDataType() {
        return DATA_TYPE;
    }

    /**
     * Seeds every attribute key so the getters find a value even when no setter has been called.
     */
    public ForumStatus() {
        _bbAttributes.setInteger("TotalCount", 0);
        _bbAttributes.setInteger("TotalParticipant", 0);
        // ReadCount and Position start at -1 while the other counts start at 0;
        // getUnreadMessageCount treats a read count of 0 or the unset -1 as nothing read.
        _bbAttributes.setInteger("ReadCount", -1);
        _bbAttributes.setInteger("Position", -1);
        // IsEnabled uses a string flag, starting as "N", rather than a boolean attribute.
        _bbAttributes.setString("IsEnabled", "N");
        // The post-size and position figures are kept as strings and start empty rather than null.
        _bbAttributes.setString("max_post_size", "");
        _bbAttributes.setString("min_post_size", "");
        _bbAttributes.setString("avg_post_position", "");
        _bbAttributes.setString("avg_post_size", "");
        // No post time until one is set, so getMostRecentPost can return null.
        _bbAttributes.setCalendar("most_recent_post", null);
        _bbAttributes.setInteger("forum_count", 0);
        _bbAttributes.setInteger("msg_count", 0);
        _bbAttributes.setString("grade", "");
        _bbAttributes.setBoolean("read_state_ind", Boolean.FALSE);
    }

    /**
     * A read count of 0 or the unset default -1 returns the total unchanged; any positive value is
     * subtracted.
     */
    public int getUnreadMessageCount() {
        // Worked cases: total 10 and read 4 gives 6; total 10 and read -1 or 0 gives 10; total 0
        // gives 0 whatever the read count.
        int total = getTotalCount();
        int read = getReadCount();
        if (total == 0 || read <= 0)
            return total;
        else
            return total - read;
    }

    public void setTotalCount(int total_count) {
        _bbAttributes.setInteger("TotalCount", total_count);
    }

    public int getTotalCount() {
        // Checks for null before returning, because unboxing a null Integer would throw a
        // NullPointerException; a missing count reads as 0.
        if (null == _bbAttributes.getInteger("TotalCount")) {
            return 0;
        }
        return _bbAttributes.getInteger("TotalCount");
    }

   /**
    * msg_count is stored separately from TotalCount, and getUnreadMessageCount does not use it.
    */
   public int getMsgCount() {
       if (null == _bbAttributes.getInteger("msg_count")) {
           return 0;
       }
       return _bbAttributes.getInteger("msg_count");
   }

   public void setMsgCount(int nMsgCount) {
       _bbAttributes.setInteger("msg_count", nMsgCount);
   }

    public void setTotalParticipant(int total_participant) {
        _bbAttributes.setInteger("TotalParticipant", total_participant);
    }

    public int getTotalParticipant() {
        if (null == _bbAttributes.getInteger("TotalParticipant")) {
            return 0;
        }
        return _bbAttributes.getInteger("TotalParticipant");
    }

    public void setReadCount(int read_count) {
        _bbAttributes.setInteger("ReadCount", read_count);
    }

    /**
     * A missing ReadCount reads as 0, which getUnreadMessageCount treats the same as the unset -1.
     */
    public int getReadCount() {
        if (null == _bbAttributes.getInteger("ReadCount")) {
            return 0;
        }
        return _bbAttributes.getInteger("ReadCount");
    }

    public void setIsEnabled(String is_enabled) {
        _bbAttributes.setString("IsEnabled", is_enabled);
    }

    public String getIsEnabled() {
        return _bbAttributes.getSafeString("IsEnabled");
    }

    public void setMostRecentPost(Calendar most_recent_post) {
        _bbAttributes.setCalendar("most_recent_post", most_recent_post);
    }

    public Calendar getMostRecentPost() {
        return _bbAttributes.getCalendar("most_recent_post");
    }

    public void setMinPostSize(String min_post_size) {
        _bbAttributes.setString("min_post_size", min_post_size);
    }

    public String getMinPostSize() {
        return _bbAttributes.getString("min_post_size");
    }

    public void setMaxPostSize(String max_post_size) {
        _bbAttributes.setString("max_post_size", max_post_size);
    }

    public String getMaxPostSize() {
        return _bbAttributes.getString("max_post_size");
    }

    public void setAvgPostSize(String avg_post_size) {
        _bbAttributes.setString("avg_post_size", avg_post_size);
    }

    public String getAvgPostSize() {
        return _bbAttributes.getString("avg_post_size");
    }

    public void setAvgPostPosition(String avg_post_position) {
        _bbAttributes.setString("avg_post_position", avg_post_position);
    }

    public String getAvgPostPosition() {
        return _bbAttributes.getString("avg_post_position");
    }

    public void setGrade(String grade) {
        // A null grade is stored as an empty string, matching the constructor's default.
        _bbAttributes.setString("grade", (null != grade) ? grade : "");
    }

    public String getGrade() {
        return _bbAttributes.getString("grade");
    }

    public void setForumCount(int forumCount) {
        _bbAttributes.setInteger("forum_count", forumCount);
    }

    /**
     * Same null-to-0 guard as the other integer getters.
     */
    public int getForumCount() {
        if (null == _bbAttributes.getInteger("forum_count")) {
            return 0;
        }

        return _bbAttributes.getInteger("forum_count");
    }
}
