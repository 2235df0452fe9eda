package blackboard.persist.discussionboard.impl;

import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.Message;
import blackboard.data.user.User;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FormattedTextMapping;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Maps Message fields to columns of msg_main. A thread is its top message (no parent); every
 * message names its thread. The thread's deanonymize_ind column is written by the persister's
 * de-anonymizing statements only.
 */
public class MessageDbMap
{
  /**
   * Rows of msg_main hold both thread tops and replies. Top messages are told apart by a null
   * msgmain_pk1, as the persister's course queries rely on.
   */
  public static final DbObjectMap MAP = new DbBbObjectMap(Message.class, "msg_main");

  static
  {
    // The key is produced when the row is stored and read back into the message. It is never
    // written from the object.
    MAP.addMapping(new IdMapping("id", Message.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    MAP.addMapping(new CalendarMapping("createdDate", "dtcreated", Use.NONE, Use.NONE, false));
    MAP.addMapping(new CalendarMapping("modifiedDate", "dtmodified", Use.NONE, Use.NONE, false));
    MAP.addMapping(new IdMapping("ForumId", Forum.DATA_TYPE, "forummain_pk1", Use.INPUT, Use.INPUT, false));
    // Left invalid for a top message. The persister keys "is a reply" off this field.
    MAP.addMapping(new IdMapping("ParentId", Message.DATA_TYPE, "msgmain_pk1", Use.INPUT, Use.INPUT, false));
    // For a top message this holds its own key, so every row, the top included, names its thread.
    MAP.addMapping(new IdMapping("ThreadId", Message.DATA_TYPE, "thread_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IdMapping("UserId", User.DATA_TYPE, "users_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("Subject", "subject", Use.INPUT, Use.INPUT, false));
    // The text goes to msg_text and its format to text_format_type.
    MAP.addMapping(new FormattedTextMapping("Body", "msg_text", "text_format_type", Use.INPUT, Use.INPUT, false,
                                            true, true));
    MAP.addMapping(new CalendarMapping("PostDate", "posted_date", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new CalendarMapping("EditDate", "last_edit_date", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("HitCount", "hit_count", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("PostedName", "posted_name", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsCalculatedName", "calculated_name_ind", Use.INPUT, Use.INPUT, false));
    BbEnumMapping lifecycle = new BbEnumMapping("Lifecycle", "lifecycle", Use.INPUT, Use.INPUT, false);
    // Every lifecycle value is stored under its own field name. A value added to MessageLifecycle
    // is bound here without a change to this map.
    for (Message.MessageLifecycle l : Message.MessageLifecycle.getValues())
    {
      lifecycle.bind(l, l.toFieldName());
    }
    lifecycle.setDefault(Message.MessageLifecycle.DEFAULT);
    MAP.addMapping(lifecycle);
  }
}
