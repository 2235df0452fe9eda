package blackboard.platform.proxytool;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.platform.proxytool.dao.ProxyTool;

import java.util.List;

/**
 * Loads proxy tools.
 */
public interface ProxyToolManager
{
  /**
   * Throws KeyNotFoundException when no tool has the id, unlike loadToolByGuid.
   */
  public ProxyTool loadToolById(Id id) throws KeyNotFoundException;

  /**
   * The tool with this guid; null when there is none.
   */
  public ProxyTool loadToolByGuid(String guid);

  /**
   * Every tool, available or not.
   */
  public List<ProxyTool> getAllRawTools();
}
