/*
 * Provides data access for course brands, mapped from CourseBrand's annotations, with one lookup
 * that runs a named external select and returns its result.
 */
package blackboard.portal.persist.impl;

import blackboard.persist.PersistenceException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.portal.data.CourseBrand;

public final class CourseBrandDAO extends SimpleDAO<CourseBrand>
{
  public static CourseBrandDAO get()
  {
    // Each call makes a new instance; the constructor is private, so this is the only way to get
    // one.
    return new CourseBrandDAO();
  }
  
  private CourseBrandDAO()
  {
    super(CourseBrand.class);
  }
  
  
  public DbObjectMap getMap()
  {
    DbObjectMap map = AnnotationMappingFactory.getMap(CourseBrand.class); 
    return map;
  }
  
  public CourseBrand loadFirst()
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("core/coursebrand/load.first.coursebrand", getMap());
    try
    {
      query.run();
      return (CourseBrand)query.getResult();
    }
    catch (PersistenceException pe)
    {
      // A PersistenceException becomes null, so callers must handle null instead of an exception.
      return null;
    }
  }
}
