/*
 * Parses serialized payloads into course standard sub-documents and passes them to the database
 * persister. It returns the persister's Results serialized back to a string. Both save and remove
 * go through unMarshallObjects first, so the persister only receives CourseStandardSubDocument
 * objects.
 */
package blackboard.admin.persist.course.impl.soap.coursestandardsubdocument;

import blackboard.admin.data.course.CourseStandardSubDocument;
import blackboard.admin.persist.course.CourseStandardSubDocumentPersister;
import blackboard.admin.persist.impl.soap.IServerUtility;
import blackboard.admin.snapshot.authority.Authority;
import blackboard.admin.snapshot.authority.RuntimeAuthority;
import blackboard.admin.snapshot.persist.Results;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.util.ObjectSerializer;

import java.io.StringReader;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class ServerUtility implements IServerUtility
{
  public static String save(String obj, String properties)
      throws PersistenceException
  {
    List<CourseStandardSubDocument> list = unMarshallObjects(obj, properties);
    CourseStandardSubDocumentPersister p = getPersister();
    // No session is supplied here, so the persister gets null as its second argument.
    Results results = p.save(list, null);
    return ObjectSerializer.serializeObject(results);
  }
  
  public static String remove(String obj, String properties)
  throws PersistenceException
  {
    List<CourseStandardSubDocument> list = unMarshallObjects(obj, properties);
    Results results = getPersister().remove(list);
    return ObjectSerializer.serializeObject(results);
  }
  
  /**
   * The persister is looked up by name from the database persistence manager on each call, and no
   * instance is cached.
   */
  private static final CourseStandardSubDocumentPersister getPersister()
  throws PersistenceException
  {
    return (CourseStandardSubDocumentPersister)
        PersistenceServiceFactory.getInstance().getDbPersistenceManager().
        getPersister("CourseStandardSubDocumentPersister");
  }
  
  public static final List<CourseStandardSubDocument> unMarshallObjects(String src, String properties)
  throws PersistenceException
  {
    List<?> masterList;
    try {
      // The properties arrive serialized and are restored through the PROPERTIES_FILTER before
      // they configure the parser.
      Properties p = (Properties)ObjectSerializer.deSerializeObject(properties, ObjectSerializer.PROPERTIES_FILTER);
      RuntimeAuthority ra = new RuntimeAuthority(p, new StringReader(src), 
            Authority.Operation.MANUAL);
      ra.execute();
      masterList = ra.getObjectList();
      // keep only the course standard sub-documents
      Iterator<?> i = masterList.iterator();
      while (i.hasNext()) {
        // Removing through the iterator edits masterList in place, which is what lets the
        // unchecked cast below hold.
        if ( i.next() instanceof CourseStandardSubDocument == false) {
          i.remove();
        }
      }
    } catch (PersistenceException e) {
      // A PersistenceException is rethrown unchanged, while any other failure, parse errors
      // included, is wrapped in a new PersistenceException.
      throw e;
    } catch (Exception exc) {
      throw new PersistenceException(exc);
    }
    @SuppressWarnings("unchecked")
    List<CourseStandardSubDocument> list = (List<CourseStandardSubDocument>)masterList;
    return list;
  }
}
