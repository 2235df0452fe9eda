package blackboard.collab.persist;

import blackboard.collab.data.CollabSession;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import java.io.InputStream;
import java.util.List;
import org.w3c.dom.Element;


/**
 * Reads collaboration sessions from XML (course archives and copies).
 */
public interface CollabSessionXmlLoader extends Loader
{
  /**
   * TYPE is a constant of the interface and is not used by the methods declared here.
   */
  public static final String TYPE = "CollabSessionXmlLoader";

  /**
   * Reads one session from an element that is already parsed. The InputStream overload below takes
   * the XML unparsed.
   */
  public CollabSession load( Element rootElement ) throws IllegalArgumentException, PersistenceException;

  public CollabSession load( InputStream is ) throws IllegalArgumentException, PersistenceException;

  public List<CollabSession> loadList( Element rootElement ) throws IllegalArgumentException, PersistenceException;

  public List<CollabSession> loadList( InputStream is ) throws IllegalArgumentException, PersistenceException;
}
