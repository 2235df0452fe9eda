package blackboard.persist.discussionboard.impl;

import blackboard.data.discussionboard.Message;
import blackboard.data.discussionboard.MessageAttachment;
import blackboard.persist.impl.mapping.BbFileMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping.Use;

/**
 * Maps MessageAttachment fields to columns of msg_attachment (one file per message).
 */
public class MessageAttachmentDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(MessageAttachment.class, "msg_attachment");

  static
  {
    MAP.addMapping(new IdMapping("id", MessageAttachment.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    // "ParentMsgId" is the name the loader filters on; the column links the attachment to
    // msg_main.
    MAP.addMapping(new IdMapping("ParentMsgId", Message.DATA_TYPE, "msgmain_pk1", Use.INPUT, Use.INPUT, false));
    // One mapping fills two columns, the file name and the file size.
    MAP.addMapping(new BbFileMapping("File", "file_name", "file_size", Use.INPUT, Use.INPUT, false));
  }
}
