package blackboard.platform.reporting.service.impl;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.platform.reporting.ReportBrand;
import blackboard.platform.reporting.service.ReportBrandDbPersister;

/**
 * Persists and deletes report brands.
 */
public class ReportBrandDbPersisterImpl extends NewBaseDbPersister<ReportBrand> implements ReportBrandDbPersister
{
  public void persist( ReportBrand brand ) throws ValidationException, PersistenceException
  {
    // The table and columns come from the annotation mapping of ReportBrand; no connection is
    // passed.
    super.doPersist( ReportBrandMappingFactory.getMap(), brand, null );
  }

  public void deleteById( Id id ) throws KeyNotFoundException, PersistenceException
  {
    // Deletes through the delete procedure of the same mapping, by the brand's id.
    DeleteProcedureQuery query = new DeleteProcedureQuery( ReportBrandMappingFactory.getMap() );
    query.addParameter( "id", id );
    super.runQuery( query, null );
  }
}
