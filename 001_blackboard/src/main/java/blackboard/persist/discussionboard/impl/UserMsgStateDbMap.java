package blackboard.persist.discussionboard.impl;

import blackboard.data.discussionboard.Message;
import blackboard.data.discussionboard.UserMsgState;
import blackboard.data.user.User;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Maps UserMsgState fields (a user's read, flag, rating and subscription state of a message) to
 * columns of user_msg_state.
 */
public class UserMsgStateDbMap
{
  /**
   * The key columns here are msg_main_pk1 and user_pk1, unlike msg_main's users_pk1.
   */
  public static final DbObjectMap MAP = new DbBbObjectMap(UserMsgState.class, "user_msg_state");

  static
  {
    MAP.addMapping(new IdMapping("id", UserMsgState.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    MAP.addMapping(new IdMapping("MsgId", Message.DATA_TYPE, "msg_main_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IdMapping("UserId", User.DATA_TYPE, "user_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("MsgReadCount", "msg_read_count", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsRead", "read_status", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsFlagged", "flag_status", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("Rating", "rating", Use.INPUT, Use.INPUT, false));
    // The subscription indicator is kept as a string, not mapped as a boolean.
    MAP.addMapping(new StringMapping("SubscribedInd", "subscribed_ind", Use.INPUT, Use.INPUT, false));
  }
}
