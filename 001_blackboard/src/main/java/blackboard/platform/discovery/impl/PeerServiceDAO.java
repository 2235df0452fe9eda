package blackboard.platform.discovery.impl;

import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.DAOSupport;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalModificationQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.discovery.PeerService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import java.util.List;

/**
 * The data access object for communicating with peer servers (other Blackboard servers)
 *
 */
public class PeerServiceDAO extends SimpleDAO<PeerService>
{
  /** DAO */
  private static final PeerServiceDAO INSTANCE = new PeerServiceDAO();
  private final int _timeoutInactive;
  private final int _timeoutDead;

  /**
   * Creates the data access object
   */
  public PeerServiceDAO()
  {
    super(PeerService.class);

    ConfigurationService configService = ConfigurationServiceFactory.getInstance();
    // Both timeouts are read once from configuration. The defaults are "8" for inactive and "7200"
    // for dead. A value that is not numeric makes construction fail.
    _timeoutInactive = Integer.parseInt(configService.getBbProperty("bbconfig.peer.discovery.timeout.inactive", "8"));
    _timeoutDead = Integer.parseInt(configService.getBbProperty("bbconfig.peer.discovery.timeout.dead", "7200"));
  }

  /**
   *
   * Gets the DAO
   * @return DAO
   */
  public static PeerServiceDAO get()
  {
    return INSTANCE;
  }

  /**
   * Update the specified service. If the node+service already exists, it'll be removed first. It is essential to only
   * have a one-to-one relationship between node+service pairs.
   *
   */
  public void addOrUpdate(final PeerService t) throws PersistenceRuntimeException
  {
    // Deleting before persisting keeps only one row for each node and service pair. The two steps
    // are not atomic.
    final PeerService oldService = loadByNodeIdAndService(t.getNodeId(), t.getServiceId());
    if (null != oldService)
    {
      LogServiceFactory.getInstance().logInfo("Overwriting existing service entry: " + oldService);
      deleteById(oldService.getId());
    }

    persist(t);
  }

  /**
   *
   * Deletes the service by its id.
   *
   */
  public void delete(final PeerService t) throws PersistenceRuntimeException
  {
    deleteById(t.getId());
  }

  /**
   *
   * Get a service given the nodeId and serviceId combination.
   *
   * @param nodeId
   *          nodeId
   * @param serviceId
   *          Unique identifier for a service
   * @return Peer service, or null if not found
   */
  PeerService loadByNodeIdAndService(String nodeId, String serviceId)
  {
    try
    {
      final DAOSupport<PeerService> daoSupport = getDAOSupport();
      final SimpleSelectQuery query = new SimpleSelectQuery(daoSupport.getMap());
      query.addWhere(PeerServiceDef.NODE_ID, nodeId);
      query.addWhere(PeerServiceDef.SERVICE_ID, serviceId);

      return daoSupport.load(query);
    }
    catch (KeyNotFoundException e)
    {
      // A missing row is returned as null. This is the case callers check for.
      return null;
    }
  }

  /**
   *
   * Load a set of active peer nodes given a service.
   *
   * @param serviceId
   *          ServiceId
   * @return Peers
   */
  public List<PeerService> loadActiveByService(final String serviceId)
  {
    if (StringUtil.isEmpty(serviceId))
    {
      throw new IllegalArgumentException("Invalid serviceId");
    }

    // Calling with an empty serviceId would load every service, which is why it is rejected above.
    return loadActive(serviceId);
  }

  /**
   *
   * Update the time this node was last seen. This will be used to de-activate services not seen within the
   * inactive timeout.
   *
   * @param nodeId NodeId
   */
  public void updateLastSeen(String nodeId)
  {
    final ExternalModificationQuery query = ExternalQueryFactory.getInstance().loadModify("discovery/peer_service_db_specific/update.last.seen");
    query.setValue("node_id", nodeId);

    final DAOSupport<PeerService> daoSupport = getDAOSupport();
    daoSupport.execute(query);
  }

  /**
   * Load all active services.
   *
   * @return List of all active services
   */
  public List<PeerService> loadActive()
  {
    // Passing null selects the query that does not filter by service.
    return loadActive(null);
  }

  /**
   * Load active services. If serviceId is not specified, load all active services regardless of service.
   *
   * @param serviceId
   *          If specified, filter on serviceId.
   * @return List of active services
   */
  private List<PeerService> loadActive(final String serviceId)
  {
    final DAOSupport<PeerService> daoSupport = getDAOSupport();

    final ExternalSelectQuery query;
    if (StringUtil.notEmpty(serviceId))
    {
      query = ExternalQueryFactory.getInstance().loadSelect("discovery/peer_service_db_specific/load.active.by.service", daoSupport.getMap());
      query.setValue("service_id", serviceId);
    }
    else
    {
      query = ExternalQueryFactory.getInstance().loadSelect("discovery/peer_service_db_specific/load.active", daoSupport.getMap());
    }

    query.setVariable("timeout_inactive", _timeoutInactive);

    return daoSupport.loadList(query);
  }

  /**
   *
   * Remove long-dead peer services, using the dead timeout (2 hours by default).
   *
   */
  public void deleteStale()
  {
    final ExternalModificationQuery query = ExternalQueryFactory.getInstance().loadModify("discovery/peer_service_db_specific/delete.stale");
    query.setVariable("timeout_dead", _timeoutDead);

    final DAOSupport<PeerService> daoSupport = getDAOSupport();
    daoSupport.execute(query);
  }

  /**
   *
   * Returns true if there are any non-current peer services for a node (node is probably resuming from a
   * non-responsive state).
   *
   * @param nodeId
   *          Current node's ID.
   * @return True if there are expired entries for the node
   */
  public boolean hasInactive(String nodeId)
  {
    final DAOSupport<PeerService> daoSupport = getDAOSupport();

    final ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        "discovery/peer_service_db_specific/load.inactive.count.by.node", daoSupport.getMap());

    query.setValue("node_id", nodeId);
    query.setVariable("timeout_inactive", _timeoutInactive);

    // Only the row count matters. An empty result means the node has no inactive entries.
    int rows = daoSupport.loadList(query).size();

    return rows > 0;
  }
}
