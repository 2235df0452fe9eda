package blackboard.platform.security;

import blackboard.data.ValidationException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.JavaEnumMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.security.impl.SimpleProcedureQuery;

import java.sql.Connection;

/**
 * The courses (or organizations) of a domain, by data source and by explicit list.
 */
public class CourseCollection extends AdminObjectCollection
{
  public CourseCollection(DomainCollection.Type type)
  {
    super(type);
  }

  /** Adds a course, by its course id, to the domain's explicit list. */
  public void addCourse(String courseId) throws ValidationException, PersistenceException
  {
    // The same as the overload below, with no connection given.
    addCourse(courseId, null);
  }

  /**
   * Runs the domain_course_cr procedure with this domain's id, the course id and this collection's
   * type. The connection is passed to runQuery as given, including null.
   */
  public void addCourse(String courseId, Connection con) throws ValidationException, PersistenceException
  {
    SimpleProcedureQuery query = new SimpleProcedureQuery("domain_course_cr");
    query.addInputParameter(
        new IdMapping("domain_pk1", Domain.DATA_TYPE, "domain_pk1", Mapping.Use.INPUT, Mapping.Use.NONE, false),
        getDomainId());
    query.addInputParameter(
        new StringMapping("course_id", "course_id", Mapping.Use.INPUT, Mapping.Use.NONE, false, true), courseId);
    // Sending the type lets the one procedure record course and organization entries apart. The
    // mapping converts it against DomainCollection.Type.values().
    query.addInputParameter(
        new JavaEnumMapping("collection_type", "collection_type", Mapping.Use.INPUT, Mapping.Use.INPUT,
                            DomainCollection.Type.values()), getType());
    runQuery(query, con);
  }
}
