package blackboard.portal.persist.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.query.Criteria;
import blackboard.portal.data.ModuleDisplayCriteria;

/**
 * A class to load/insert/delete/update the ModuleDisplayCriteria objects.
 */
public class ModuleDisplayCriteriaDao extends SimpleDAO<ModuleDisplayCriteria>
{
  /**
   * CTOR.
   */
  public ModuleDisplayCriteriaDao()
  {
    super(ModuleDisplayCriteria.class);
  }
  
  /**
   * Loads a ModuleDisplayCriteria for a given a moduleId.
   * 
   * @param moduleId the module id
   * @return the criteria, or null if none exists for the module
   */
  public ModuleDisplayCriteria loadByModuleId(Id moduleId)
  {
    // The alias mdc names the table in the generated select.
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap(), "mdc");
    Criteria criteria = query.getCriteria();
    criteria.add(criteria.equal("moduleId", moduleId));

    try 
    {	  
      return getDAOSupport().load(query);
    }
    catch (KeyNotFoundException e)
    {
      // A missing row is returned as null and not as an exception, so callers must check for null.
      return null;
    }
    catch (PersistenceRuntimeException e)
    {
      // Runtime persistence failures are wrapped in a plain RuntimeException.
      throw new RuntimeException(e);
    }
  }

}
