package blackboard.platform.proxytool.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.platform.proxytool.ProxyToolManager;
import blackboard.platform.proxytool.dao.ProxyTool;
import blackboard.platform.proxytool.dao.ProxyToolDAO;

import java.util.List;

/**
 * Loads proxy tools through ProxyToolDAO.
 */
public class ProxyToolManagerImpl implements ProxyToolManager
{
  /**
   * Unlike loadToolByGuid, a missing tool throws instead of returning null.
   */
  public ProxyTool loadToolById(Id id) throws KeyNotFoundException
  {
    return ProxyToolDAO.get().loadById(id);
  }

  public ProxyTool loadToolByGuid(String guid)
  {
    return ProxyToolDAO.get().loadByGuid(guid);
  }

  /**
   * No filter on the active or available flags.
   */
  public List<ProxyTool> getAllRawTools()
  {
    return ProxyToolDAO.get().loadAll();
  }
}
