package blackboard.collab.persist;

import blackboard.collab.data.CollabSession;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import java.util.List;
import org.w3c.dom.Document;
import org.w3c.dom.Element;


/**
 * Writes collaboration sessions as XML (course archives and copies).
 */
public interface CollabSessionXmlPersister extends Persister
{
  public static final String TYPE = "CollabSessionXmlPersister";

  /**
   * Builds the session's element with the given Document and returns it. persistList does the same
   * for a whole list.
   */
  public Element persist( CollabSession obj, Document doc ) throws PersistenceException;

  public Element persistList( List<CollabSession> list, Document doc ) throws PersistenceException;
}
