package blackboard.persist.content;

import blackboard.data.content.ContentStatus;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;

import java.io.InputStream;
import java.util.List;

/**
 * Interface for loading ContentStatus objects from XML.
 */
@PublicAPI
public interface ContentStatusXmlLoader extends Loader
{
  /**
   * Interface fields are implicitly static, so this is a constant like the other TYPE fields.
   */
  public final String TYPE = "ContentStatusXmlLoader";

  /**
   * Retrieves a List of ContentStatus objects from XML stored in the Java
   * InputStream object passed.
   * 
   * @param in InputStream containing the XML from which the ContentStatus
   *          objects are to be loaded.
   * @return A list of ContentStatus objects.
   * @throws PersistenceException Thrown if any problem occurs during this
   *           operation.
   */
  public List<ContentStatus> loadList(InputStream in) throws PersistenceException;

}
