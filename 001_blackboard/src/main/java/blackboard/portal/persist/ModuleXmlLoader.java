package blackboard.portal.persist;

import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.portal.data.Module;

import org.w3c.dom.Element;

/**
 * Builds a Module from a DOM element. Unlike the Db loaders, it has no TYPE-matched Default
 * factory.
 */
public interface ModuleXmlLoader extends Loader
{
  public static final String TYPE = "ModuleXmlLoader";

  /**
   * Loads a Module from a given element.
   *
   * @param paramElement Element
   * @throws IllegalArgumentException
   * @throws PersistenceException
   * @return Module
   */
  public Module load(Element paramElement)
      throws IllegalArgumentException, PersistenceException;
}
