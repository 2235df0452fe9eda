/*
 * Declares the lookup contract for BrandAssociation records: one record by virtual host Id, by
 * role Id, by a host string with a role Id, or by its own Id, plus a List of all records. Every
 * lookup comes in a pair, one of which takes a JDBC Connection from the caller so several reads
 * can share it. Implementations are reached through the Default factory, built from this
 * interface's class and TYPE.
 */
package blackboard.portal.persist;

import blackboard.persist.CachingLoader;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.portal.data.BrandAssociation;

import java.sql.Connection;
import java.util.List;

/**
 * Extension of the {@link CachingLoader} interface for the {@link BrandAssociation} data object
 */
public interface BrandAssociationDbLoader extends CachingLoader
{
  /**
   * Key handed with this interface's class to DbLoaderFactory.newInstance; changing it changes the
   * key the Default factory is built with.
   */
  public static final String TYPE = "BrandAssociationDbLoader";
  public static final DbLoaderFactory<BrandAssociationDbLoader> Default = DbLoaderFactory.newInstance(BrandAssociationDbLoader.class, TYPE);

  public BrandAssociation loadByVirtualHost(Id virtualHostId) throws KeyNotFoundException, PersistenceException;

  public BrandAssociation loadByVirtualHost(Id virtualHostId, Connection conn) throws KeyNotFoundException, PersistenceException;

  public BrandAssociation loadByRoleId(Id roleId) throws KeyNotFoundException, PersistenceException;

  public BrandAssociation loadByRoleId(Id roleId, Connection conn) throws KeyNotFoundException, PersistenceException;

  /**
   * Takes the host as a String, unlike loadByVirtualHost, which takes an Id.
   */
  public BrandAssociation loadByHostAndRoleId(String host, Id roleId) throws KeyNotFoundException, PersistenceException;

  public BrandAssociation loadByHostAndRoleId(String host, Id roleId, Connection conn) throws KeyNotFoundException, PersistenceException;

  public BrandAssociation loadById(Id Id) throws KeyNotFoundException, PersistenceException;

  public BrandAssociation loadById(Id Id, Connection conn) throws KeyNotFoundException, PersistenceException;

  public List<BrandAssociation> loadAll() throws KeyNotFoundException, PersistenceException;

  public List<BrandAssociation> loadAll(Connection conn) throws KeyNotFoundException, PersistenceException;
}
