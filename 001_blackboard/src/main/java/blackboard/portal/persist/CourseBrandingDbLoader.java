/*
 * Declares how CourseBranding records are read, one by Id or all as a List, each with an overload
 * that takes a JDBC Connection from the caller. Like BrandAssociationDbLoader, it extends
 * CachingLoader rather than Loader. The Default factory is built from this interface's class and
 * TYPE.
 */
package blackboard.portal.persist;

import blackboard.persist.CachingLoader;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.portal.data.CourseBranding;

import java.sql.Connection;
import java.util.List;

/**
 * Extension of the {@link CachingLoader} interface for the {@link CourseBranding} data object
 */
public interface CourseBrandingDbLoader extends CachingLoader
{
  public static final String TYPE = "CourseBrandingDbLoader";
  public static final DbLoaderFactory<CourseBrandingDbLoader> Default = DbLoaderFactory.newInstance(CourseBrandingDbLoader.class, TYPE);

  /**
   * The single-record lookup uses the record's own Id; no other key is declared.
   */
  public CourseBranding loadById(Id id) throws KeyNotFoundException, PersistenceException;

  public CourseBranding loadById(Id id, Connection conn) throws KeyNotFoundException, PersistenceException;

  public List<CourseBranding> loadAll() throws KeyNotFoundException, PersistenceException;

  public List<CourseBranding> loadAll(Connection conn) throws KeyNotFoundException, PersistenceException;
}
