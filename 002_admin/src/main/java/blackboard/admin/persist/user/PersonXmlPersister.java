package blackboard.admin.persist.user;

import blackboard.admin.data.user.Person;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes persons as IMS enterprise XML elements of the given document.
 */
@PublicAPI
public interface PersonXmlPersister extends Persister
{
  /**
   * Key under which the XML persistence manager registers this persister.
   */
  public static final String TYPE = "PersonXmlPersister";

  public Element persist(Person obj, Document doc);

  public static final class Default
  {
    public static PersonXmlPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getXmlPersistenceManager();
      // The persister comes from the XML manager, not the database one. A wrongly registered type
      // fails this cast.
      return (PersonXmlPersister) pm.getPersister(TYPE);
    }
  }
}
