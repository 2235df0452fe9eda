package blackboard.platform.contentsystem.data;

import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;

import java.util.List;

/**
 * A folder of the Content System.
 */
@PublicAPI
public interface ResourceFolder extends Resource
{
  /**
   * @return the maximum total size of the folder's files in bytes; 0 when unlimited
   */
  public long getDirectoryQuota();

  /**
   * @return the names of the folder's direct children
   */
  public List<String> getDirectoryListing() throws PersistenceException;
}
