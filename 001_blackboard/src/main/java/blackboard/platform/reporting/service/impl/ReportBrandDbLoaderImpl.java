package blackboard.platform.reporting.service.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.reporting.ReportBrand;
import blackboard.platform.reporting.service.ReportBrandDbLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads report brands: those of a work context (local brands) and those bound to none (system
 * brands).
 */
public class ReportBrandDbLoaderImpl extends NewBaseDbLoader<ReportBrand> implements ReportBrandDbLoader
{
  public ReportBrand loadById( Id id ) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery( ReportBrandMappingFactory.getMap() );
    query.addWhere( "id", id );
    return super.loadObject( query, null );
  }

  public List<ReportBrand> loadAll() throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery( ReportBrandMappingFactory.getMap() );
    query.addOrderBy( "name" );
    return super.loadList( query, null );
  }

  public List<ReportBrand> loadAllForWorkContext( Id workCtxId ) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery( ReportBrandMappingFactory.getMap() );
    query.addWhere( "workCtxId", workCtxId );
    query.addOrderBy( "name" );
    // Copied into a new list so the system brands can be appended. The result holds the local
    // brands first, then the system brands, each group in name order.
    List<ReportBrand> result = new ArrayList<ReportBrand>( super.loadList( query, null ) );
    result.addAll( loadSystemBrands() );
    return result;
  }

  public List<ReportBrand> loadSystemBrands() throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery( ReportBrandMappingFactory.getMap() );
    // A null test is needed here: an equality test against null matches no row in SQL.
    query.addNullWhere( "workCtxId" );
    query.addOrderBy( "name" );
    return super.loadList( query, null );
  }
}
