package blackboard.admin.persist.user;

import blackboard.admin.data.user.ObserverAssociation;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.util.List;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes observer associations as IMS enterprise XML elements of the given document.
 */
@PublicAPI
public interface ObserverAssociationXmlPersister extends Persister
{
  /**
   * Key under which the XML persistence manager registers this persister.
   */
  public static final String TYPE = "ObserverAssociationXmlPersister";

  public Element persist(ObserverAssociation obj, Document doc);

  /**
   * The list variant writes several associations into the same document.
   */
  public Element persist(List<ObserverAssociation> objList, Document doc);

  public static final class Default
  {
    public static ObserverAssociationXmlPersister getInstance() throws PersistenceException
    {
      // The lookup goes through the XML persistence manager. The cast fails if TYPE is registered
      // with another type.
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getXmlPersistenceManager();
      return (ObserverAssociationXmlPersister) pm.getPersister(TYPE);
    }
  }
}
