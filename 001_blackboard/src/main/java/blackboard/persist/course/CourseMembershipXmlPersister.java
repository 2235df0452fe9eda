package blackboard.persist.course;

import blackboard.data.course.CourseMembership;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import java.util.List;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes course memberships into course XML built on the given document.
 */
public interface CourseMembershipXmlPersister extends Persister
{
  String TYPE = "CourseMembershipXmlPersister";
  /**
   * Callers get the implementation through Default, which looks it up by TYPE.
   */
  DbPersisterFactory<CourseMembershipXmlPersister> Default = DbPersisterFactory.newInstance(CourseMembershipXmlPersister.class, TYPE);

  Element persist(CourseMembership obj, Document doc) throws PersistenceException;

  Element persistList(List<CourseMembership> list, Document doc) throws PersistenceException;
}
