/*
 * Reads, checks and writes ReportBrand records. Single loads, full lists, saves and deletes go
 * through the ReportBrandDbLoader and ReportBrandDbPersister defaults, while filtered lookups
 * build a SimpleSelectQuery over the ReportBrandMappingFactory map with alias "b". Checked
 * persistence and validation errors are rethrown unchecked: as ReportingException in every method
 * except retrieveReportBrandFor, which wraps them in a plain RuntimeException.
 */
package blackboard.platform.reporting.service.impl;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.RuntimeBbServiceException;
import blackboard.platform.query.Criteria;
import blackboard.platform.reporting.ReportBrand;
import blackboard.platform.reporting.ReportingException;
import blackboard.platform.reporting.service.ReportBrandDbLoader;
import blackboard.platform.reporting.service.ReportBrandDbPersister;
import blackboard.platform.reporting.service.ReportBrandManager;

import java.util.List;

/**
 * Implementation for the Report Brand Manager interface.
 *
 */
public class ReportBrandManagerImpl implements ReportBrandManager
{

  public ReportBrandManagerImpl()
  {
  }

  @Override
  public boolean isReportBrandNameUnique(final String oReportBrandName)
  {
    // Exact match on the name attribute; an existing brand checked against its own stored name is
    // reported as not unique.
    return isUnique("name", oReportBrandName);
  }

  @Override
  public ReportBrand retrieveReportBrandFor(final Id oBrandId)
  {
    ReportBrand aReportBrand = null;

    try
    {
      // A KeyNotFoundException from the loader is wrapped the same way as any other persistence
      // error.
      aReportBrand = ReportBrandDbLoader.Default.getInstance().loadById(oBrandId);
    }
    catch (KeyNotFoundException e)
    {
      throw new RuntimeException(e);
    }
    catch (PersistenceException e)
    {
      throw new RuntimeException(e);
    }

    return aReportBrand;
  }

  @Override
  public List<ReportBrand> retrieveAllReportBrands()
  {
    List<ReportBrand> brands;
    try
    {
      brands = ReportBrandDbLoader.Default.getInstance().loadAll();

    }
    catch (KeyNotFoundException e)
    {
      throw new ReportingException(e);
    }
    catch (PersistenceException e)
    {
      throw new ReportingException(e);
    }

    return brands;
  }

  @Override
  public List<ReportBrand> retrieveReportBrandsFor(final Id oUnitId)
  {
    SimpleSelectQuery aQuery = new SimpleSelectQuery(ReportBrandMappingFactory.getMap(), "b");

    Criteria criteria = aQuery.getCriteria();
    // Returns brands tied to this unit plus the system-wide brands whose unitId is null; for unit
    // U the list holds U's brands and every unscoped brand, but none belonging to other units.
    criteria.add(criteria.or(criteria.equal("unitId", oUnitId), criteria.isNull("unitId")));

    try
    {
      aQuery.run();
    }
    catch (PersistenceException e)
    {
      throw new ReportingException(e);
    }
    catch (RuntimeBbServiceException e)
    {
      throw new ReportingException(e);
    }

    // Maps the rows of the query that has already run to ReportBrand objects.
    QueryLoader<ReportBrand> ret = new QueryLoader<ReportBrand>();

    return ret.getResults(aQuery);
  }

  @Override
  public void save(final ReportBrand oReportBrand)
  {
    try
    {
      // Validation failures from the persister reach callers as ReportingException too, not as
      // ValidationException.
      ReportBrandDbPersister.Default.getInstance().persist(oReportBrand);
    }
    catch (PersistenceException e)
    {
      throw new ReportingException(e);
    }
    catch (ValidationException e)
    {
      throw new ReportingException(e);
    }
  }

  /**
   * Checks to see if the passed in value is unique in the dataset.
   *
   * @param  oAttribute  The attribute type to query for (e.g., name)
   * @param  oValue      The value to check if it is unique
   *
   * @return             false if the name is not unique
   */
  private boolean isUnique(final String oAttribute, final String oValue)
  {
    // oAttribute must be a name the ReportBrand mapping knows, as with "name" in
    // isReportBrandNameUnique.
    SimpleSelectQuery aQuery = new SimpleSelectQuery(ReportBrandMappingFactory.getMap(), "b");

    Criteria criteria = aQuery.getCriteria();
    criteria.add(criteria.equal(oAttribute, oValue));

    try
    {
      aQuery.run();
    }
    catch (PersistenceException e)
    {
      throw new ReportingException(e);
    }
    catch (RuntimeBbServiceException e)
    {
      throw new ReportingException(e);
    }

    // Only emptiness matters: one match or two both give false.
    return aQuery.getResults().size() < 1;
  }

  @Override
  public List<ReportBrand> retrieveReportBrandsForSystem()
  {
    SimpleSelectQuery aQuery = new SimpleSelectQuery(ReportBrandMappingFactory.getMap(), "b");

    Criteria criteria = aQuery.getCriteria();
    // Only unscoped brands, the same subset that retrieveReportBrandsFor adds to every unit's
    // list.
    criteria.add(criteria.isNull("unitId"));

    try
    {
      aQuery.run();
    }
    catch (PersistenceException e)
    {
      throw new ReportingException(e);
    }
    catch (RuntimeBbServiceException e)
    {
      throw new ReportingException(e);
    }

    QueryLoader<ReportBrand> ret = new QueryLoader<ReportBrand>();

    return ret.getResults(aQuery);
  }

  @Override
  public void remove(final Id oBrandId)
  {
    try
    {
      // Deletes by id; a key the persister cannot find reaches callers as a ReportingException.
      ReportBrandDbPersister.Default.getInstance().deleteById(oBrandId);
    }
    catch (KeyNotFoundException e)
    {
      throw new ReportingException(e);
    }
    catch (PersistenceException e)
    {
      throw new ReportingException(e);
    }
  }
}
