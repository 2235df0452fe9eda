package blackboard.platform.attributelist.service;

import blackboard.persist.PersistenceException;
import blackboard.platform.attributelist.AttributeList;
import blackboard.platform.attributelist.ListId;

import java.sql.Connection;

/**
 * Handles the attribute lists of one kind (list ids it can handle): creates their default and
 * customized lists.
 */
public interface AttributeListManagerHandler
{
  AttributeList createCustomizedList(ListId listId, AttributeList baseList);

  AttributeList getList(ListId listId, Connection con) throws PersistenceException;

  /**
   * The other methods serve only ids for which this returns true.
   */
  boolean canHandle(ListId id);
}
