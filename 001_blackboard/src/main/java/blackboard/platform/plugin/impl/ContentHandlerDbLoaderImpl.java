package blackboard.platform.plugin.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.plugin.ContentHandler;
import blackboard.platform.plugin.ContentHandlerDbLoader;
import blackboard.platform.plugin.ContentHandlerType;
import blackboard.platform.vxi.data.VirtualInstallation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Loads content handlers from content_handlers, and their types.
 */
public class ContentHandlerDbLoaderImpl extends NewBaseDbLoader<ContentHandler> implements ContentHandlerDbLoader
{
  /**
   * Looks up types for all the given handlers; a handler with no stored types ends up with null,
   * not an empty list.
   */
  private static void attachTypes(List<ContentHandler> handlers) throws PersistenceException
  {
    List<Id> ids = new ArrayList<Id>();
    for (ContentHandler ch : handlers)
    {
      ids.add(ch.getId());
    }
    Map<Id, List<ContentHandlerType>> types = new ContentHandlerTypeDAO().loadByContentHandlerIds(ids);
    for (ContentHandler ch : handlers)
    {
      ch.setTypes(types.get(ch.getId()));
    }
  }

  @Override
  public ContentHandler loadByHandle(String handle) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ContentHandlerDbMap.MAP);
    query.addWhere("handle", handle);
    // Put in a one-element list only so that attachTypes can be reused.
    ContentHandler ch = super.loadObject(query, null);
    List<ContentHandler> list = new ArrayList<ContentHandler>();
    list.add(ch);
    attachTypes(list);
    return ch;
  }

  @Override
  public List<ContentHandler> loadAll(VirtualInstallation vi) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ContentHandlerDbMap.MAP);
    List<ContentHandler> list = super.loadList(query, null);
    // An empty result makes attachTypes run no queries.
    attachTypes(list);
    return list;
  }
}
