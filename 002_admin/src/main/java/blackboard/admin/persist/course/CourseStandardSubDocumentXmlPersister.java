package blackboard.admin.persist.course;

import blackboard.admin.data.course.CourseStandardSubDocument;
import blackboard.data.ValidationException;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.util.List;
import org.w3c.dom.Document;

/**
 * Writes course standard sub-document associations, grouped by course, as IMS enterprise XML elements of the given document.
 */
@PublicAPI
public interface CourseStandardSubDocumentXmlPersister extends Persister
{
  /**
   * Key under which the XML persistence manager registers this persister.
   */
  public static final String TYPE = "CourseStandardSubDocumentXmlPersister";

  /**
   * Writes the whole list into doc, with associations grouped by course. A ValidationException
   * stops the write.
   */
  public void persist(List<CourseStandardSubDocument> masterList, Document doc) throws ValidationException;

  public static final class Default
  {
    /**
     * Taken from the XML persistence manager. The object registered under TYPE must implement this
     * interface, or the cast throws ClassCastException.
     */
    public static CourseStandardSubDocumentXmlPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getXmlPersistenceManager();
      return (CourseStandardSubDocumentXmlPersister) pm.getPersister(TYPE);
    }
  }
}
