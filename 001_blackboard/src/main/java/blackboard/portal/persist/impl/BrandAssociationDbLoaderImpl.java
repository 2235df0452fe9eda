/*
 * Loads brand association records by virtual host, by id, by role, by host name with an optional
 * role, or all at once, and keeps each result in the shared CoreCache. Each lookup first builds a
 * CacheKey from the loader name "BrandAssociationDbLoader" and the lookup name. A cache hit is
 * returned at once; otherwise the lookup runs a SimpleSelectQuery over BrandAssociationDbMap.MAP
 * and caches the result. loadAll also seeds the keys of the single-row lookups for every row it
 * reads, so those key formats must stay identical. refreshCache drops the entries filtered by the
 * loader name.
 */
package blackboard.portal.persist.impl;

import blackboard.persist.CacheKey;
import blackboard.persist.FilterCacheByLoader;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.cache.CoreCache;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.portal.data.BrandAssociation;
import blackboard.portal.persist.BrandAssociationDbLoader;

import java.sql.Connection;
import java.util.List;

/**
 * Implementation of loader interface.
 */
public class BrandAssociationDbLoaderImpl extends NewBaseDbLoader<BrandAssociation>
    implements BrandAssociationDbLoader
{
  /*
   * (non-Javadoc)
   * 
   * @see blackboard.portal.persist.BrandAssociationDbLoader#loadByVirtualHost(blackboard.persist.Id)
   */
  @Override
  public BrandAssociation loadByVirtualHost(Id vrtHost) throws KeyNotFoundException, PersistenceException
  {
    // Passes null as the connection; the two-argument form does the caching and the query.
    return loadByVirtualHost(vrtHost, null);
  }
  /*
   * (non-Javadoc)
   * 
   * @see
   * blackboard.portal.persist.BrandAssociationDbLoader#loadByVirtualHost(blackboard.persist.Id,
   * java.sql.Connection)
   */
  @Override
  public BrandAssociation loadByVirtualHost(Id vrtHost, Connection con) 
    throws KeyNotFoundException, PersistenceException
  {
    // The key is the loader name, the lookup name and the host id; loadAll builds exactly this key
    // for each row, so a change here must be mirrored there or the seeded entries will never be
    // found.
    CacheKey ck = new CacheKey("BrandAssociationDbLoader", "loadByVirtualHost");
    ck.addParameter(vrtHost);
    CoreCache cache = CoreCache.getInstance();
    BrandAssociation value = (BrandAssociation) cache.getValue(ck);
    // Only a non-null cache value counts as a hit; anything else falls through to the database.
    if (value != null)
    {
      return value;
    }

    SimpleSelectQuery query = new SimpleSelectQuery(BrandAssociationDbMap.MAP);
    // Filters on the PortalBranding mapping; loadAll seeds this lookup's key with
    // getPortalBrandingId, so both must refer to the same field.
    query.addWhere("PortalBranding", vrtHost);
    value = super.loadObject(query, con);
    // The result is stored under the key read above, so the next call with this host id is served
    // from the cache unless the entry is cleared, for example by refreshCache.
    cache.addEntry(ck, value);
    return value;
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.portal.persist.BrandAssociationDbLoader#loadById(blackboard.persist.Id)
   */
  @Override
  public BrandAssociation loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, null);
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.portal.persist.BrandAssociationDbLoader#loadById(blackboard.persist.Id,
   * java.sql.Connection)
   */
  @Override
  public BrandAssociation loadById(Id id, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    CacheKey ck = new CacheKey("BrandAssociationDbLoader", "loadById");
    ck.addParameter(id);
    CoreCache cache = CoreCache.getInstance();
    BrandAssociation value = (BrandAssociation) cache.getValue(ck);
    if (value != null)
    {
      return value;
    }

    SimpleSelectQuery query = new SimpleSelectQuery(BrandAssociationDbMap.MAP);
    // Matches the primary key; loadAll seeds this key from each row's getId().
    query.addWhere("id", id);
    value = super.loadObject(query, con);
    cache.addEntry(ck, value);
    return value;
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.portal.persist.BrandAssociationDbLoader#loadByRoleId(blackboard.persist.Id)
   */
  @Override
  public BrandAssociation loadByRoleId(Id userRoleId) throws KeyNotFoundException,
      PersistenceException
  {
    return loadByRoleId(userRoleId, null);
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.portal.persist.BrandAssociationDbLoader#loadByRoleId(blackboard.persist.Id,
   * java.sql.Connection)
   */
  @Override
  public BrandAssociation loadByRoleId(Id userRoleId, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    CacheKey ck = new CacheKey("BrandAssociationDbLoader", "loadByRoleId");
    ck.addParameter(userRoleId);
    CoreCache cache = CoreCache.getInstance();
    BrandAssociation value = (BrandAssociation) cache.getValue(ck);
    if (value != null)
    {
      return value;
    }

    SimpleSelectQuery query = new SimpleSelectQuery(BrandAssociationDbMap.MAP);
    // Filters on PortalRole, the field loadAll reads through getPortalRoleId when seeding this
    // key.
    query.addWhere("PortalRole", userRoleId);
    value = super.loadObject(query, con);
    cache.addEntry(ck, value);
    return value;
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.portal.persist.BrandAssociationDbLoader#loadByHostAndRoleId(java.lang.String,
   * blackboard.persist.Id)
   */
  @Override
  public BrandAssociation loadByHostAndRoleId(String hostName, Id userRoleId)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByHostAndRoleId(hostName, userRoleId, null);
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.portal.persist.BrandAssociationDbLoader#loadByHostAndRoleId(java.lang.String,
   * blackboard.persist.Id, java.sql.Connection)
   */
  @Override
  public BrandAssociation loadByHostAndRoleId(String hostName, Id userRoleId, Connection con)
      throws KeyNotFoundException, PersistenceException
  {    
    CacheKey ck = new CacheKey("BrandAssociationDbLoader", "loadByHostAndRoleId");
    // Host and role fold into one key string: host "portal" with a role whose external string is
    // "R" gives "portal_userRole_R", while a null role leaves just "portal".
    String keyParam = hostName;
    if (userRoleId != null)
    {
      keyParam = keyParam + "_userRole_" + userRoleId.toExternalString();
    }
    ck.addParameter(keyParam);
    CoreCache cache = CoreCache.getInstance();
    BrandAssociation value = (BrandAssociation) cache.getValue(ck);
    if (value != null)
    {
      return value;
    }

    SimpleSelectQuery query = new SimpleSelectQuery(BrandAssociationDbMap.MAP);
    // With no role the query filters on Hostname alone; with a role, both conditions must match.
    if (userRoleId != null)
    {
      query.addWhere("PortalRole", userRoleId);
    }
    query.addWhere("Hostname", hostName);
    value = super.loadObject(query, con);
    cache.addEntry(ck, value);
    return value;
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.portal.persist.BrandAssociationDbLoader#loadAll()
   */
  @Override
  public List<BrandAssociation> loadAll() throws KeyNotFoundException,
      PersistenceException
  {
    return loadAll(null);
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.portal.persist.BrandAssociationDbLoader#loadAll(java.sql.Connection)
   */
  @Override
  public List<BrandAssociation> loadAll(Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    // The whole list is cached under a key with no parameters, so all callers share one list
    // entry.
    CacheKey ck = new CacheKey("BrandAssociationDbLoader", "loadAll");
    CoreCache cache = CoreCache.getInstance();
    List<BrandAssociation> value = (List<BrandAssociation>) cache.getValue(ck);
    if (value != null)
    {
      return value;
    }
    SimpleSelectQuery query = new SimpleSelectQuery(BrandAssociationDbMap.MAP);
    query.addOrderBy("PortalBranding");

    List<BrandAssociation> lst = super.loadList(query, con);
    cache.addEntry(ck, lst);
    // Each row is also placed under the keys of loadById, loadByVirtualHost, loadByRoleId and,
    // when it has a role, loadByHostAndRoleId, so later single lookups for these rows can skip the
    // database.
    for (int i = 0; i < lst.size(); i++)
    {
      BrandAssociation pb = lst.get(i);
      CacheKey keyById = new CacheKey("BrandAssociationDbLoader", "loadById");
      keyById.addParameter(pb.getId());
      cache.addEntry(keyById, pb);    
      
      CacheKey keyByVirtualHost = new CacheKey("BrandAssociationDbLoader", "loadByVirtualHost");
      keyByVirtualHost.addParameter(pb.getPortalBrandingId());
      cache.addEntry(keyByVirtualHost, pb);    
      
      
      CacheKey keyByRoleId = new CacheKey("BrandAssociationDbLoader", "loadByRoleId");
      keyByRoleId.addParameter(pb.getPortalRoleId());
      cache.addEntry(keyByRoleId, pb);
      
      Id portalRoleId = pb.getPortalRoleId(); 
      // A row without a role gets no host-and-role entry, because its key would be the bare host
      // name, which loadByHostAndRoleId uses for host-only queries that are not filtered by role.
      if (null != portalRoleId)
      {
        String keyParam = pb.getHostName() + "_userRole_" + pb.getPortalRoleId().toExternalString();
        CacheKey keyByHostAndRoleId = new CacheKey("BrandAssociationDbLoader", "loadByHostAndRoleId");
        keyByHostAndRoleId.addParameter(keyParam);
        cache.addEntry(keyByHostAndRoleId, pb);
      }
    }
    return lst;
  }

  
  /*
   * (non-Javadoc)
   * 
   * @see blackboard.portal.persist.BrandAssociationDbLoader#refreshCache()
   */
  @Override
  public void refreshCache()
  {
    // Clears the CoreCache entries selected by a filter on the loader name that every CacheKey in
    // this class starts with.
    FilterCacheByLoader filter = new FilterCacheByLoader("BrandAssociationDbLoader");
    CoreCache.getInstance().clear(filter);
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.portal.persist.BrandAssociationDbLoader#getCacheFileName()
   */
  @Override
  public String getCacheFileName()
  {
    return "brand.db";
  }
}
