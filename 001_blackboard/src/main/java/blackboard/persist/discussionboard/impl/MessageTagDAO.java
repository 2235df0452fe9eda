package blackboard.persist.discussionboard.impl;

import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.query.Criteria;
import blackboard.data.discussionboard.MessageTag;

/**
 * Stores the tags of discussion messages.
 */
public class MessageTagDAO extends SimpleDAO<MessageTag>
{
  public MessageTagDAO()
  {
    super(MessageTag.class);
  }

  /**
   * The map is built from the annotations on MessageTag. The property names used below come from
   * there.
   */
  public DbObjectMap getMap()
  {
    return AnnotationMappingFactory.getMap(MessageTag.class);
  }

  /** Removes the tag from the message. */
  public void deleteByMessageIdAndTagId(Id messageId, Id tagId)
  {
    // Both conditions must match, so only the row pairing this message with this tag is removed.
    DeleteQuery query = new DeleteQuery(getMap());
    Criteria c = query.getCriteria();
    c.add(c.equal("messageId", messageId));
    c.add(c.equal("tagId", tagId));
    getDAOSupport().execute(query);
  }
}
