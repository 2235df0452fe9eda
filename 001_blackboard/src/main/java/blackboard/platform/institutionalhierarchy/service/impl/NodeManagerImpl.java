/*
 * Manages the nodes of an institutional hierarchy, a tree under a root node whose batch uid is
 * "Top", and the administrators attached to each node. Node records go through NodeDAO.
 * Administrators and their system roles live on a security domain that each new non-root node
 * receives when first saved, so admin methods first resolve the node's domain id and then call
 * DomainManager. The root node and whether any hierarchy exists are cached on the instance, and
 * saves and deletes reset the hierarchy flag. New nodes also get affiliates from every registered
 * node affiliate module.
 */
package blackboard.platform.institutionalhierarchy.service.impl;

import blackboard.base.GenericPropertyComparator;
import blackboard.data.Identifiable;
import blackboard.data.ValidationException;
import blackboard.data.navigation.ToolSettingsException;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.navigation.ToolSettingsManagerFactory;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.impl.UserDbMap;
import blackboard.platform.LicenseComponent;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.institutionalhierarchy.NodeAdministrator;
import blackboard.platform.institutionalhierarchy.NodeAffiliate;
import blackboard.platform.institutionalhierarchy.NodeAffiliateModule;
import blackboard.platform.institutionalhierarchy.NodeInternal;
import blackboard.platform.institutionalhierarchy.service.InstitutionalHierarchyException;
import blackboard.platform.institutionalhierarchy.service.Node;
import blackboard.platform.institutionalhierarchy.service.NodeAdminManager;
import blackboard.platform.institutionalhierarchy.service.NodeAffiliateManagerEx;
import blackboard.platform.institutionalhierarchy.service.NodeDomain;
import blackboard.platform.institutionalhierarchy.service.NodeManager;
import blackboard.platform.institutionalhierarchy.service.NodeManagerEx;
import blackboard.platform.institutionalhierarchy.service.NodeManagerExFactory;
import blackboard.platform.security.Domain;
import blackboard.platform.security.DomainAdmin;
import blackboard.platform.security.DomainAdminView;
import blackboard.platform.security.DomainManager;
import blackboard.platform.security.DomainManagerFactory;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.EntitlementList;
import blackboard.platform.security.SystemRole;
import blackboard.platform.security.persist.SystemRoleDbLoader;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;
import blackboard.util.UuidFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * One instance serves the NodeManager, NodeManagerEx and NodeAdminManager interfaces, so the
 * root-node cache and the hierarchy flag below are shared across all three.
 */
public class NodeManagerImpl implements NodeManager, NodeManagerEx, NodeAdminManager {

  /**
   * Obtained once when the instance is built and reused by the domain and admin calls below.
   */
  private final DomainManager _domainMgr = DomainManagerFactory.getInstance();

  /** The DAO to use for database persistence tasks */
  private final NodeDAO _nodeDao = new NodeDAO();

  /** The unique batch uid value of the root node */
  protected static final String ROOT_NODE_UID = "Top";

  /** Cached copy of the root node */
  private Node _rootNode = null;

  /** Indicates if an institutional hierarchy has been defined */
  private Boolean _hierarchyDefined = null;

  /**
   * Validates, persists and post-processes a node, then writes the generated id and data source id
   * back onto the caller's bean. For example, a new node named "Science" with a valid parent and
   * no batch uid gets a generated uuid batch uid and a new domain named "Science", is persisted,
   * and then gets its affiliates.
   */
  @Override
  public void saveNode(Node nodeBean) throws InstitutionalHierarchyException, PersistenceException {
    // Get the NodeInternal version of the Node for persistence
    NodeInternal node = NodeInternal.parseNode(nodeBean);
    NodeInternal loadedNode;

    // A node counts as existing only when its id is already a valid primary key, so an unsaved
    // bean takes the creation path.
    boolean isExistingNode = Id.isValidPkId(node.getId());
    // This loads and caches the root node on first use, and fails if no node with batch uid "Top"
    // is stored.
    boolean isRootNode = isRootNode(node.getId());

    // Only non-root nodes need a name and a parent, and only they get a generated batch uid or a
    // new domain. The root has no parent.
    if (!isRootNode) {
      if (StringUtil.isEmpty(node.getName())) {
        throw new InstitutionalHierarchyException(InstitutionalHierarchyException.ErrorKey.NodeNameIsRequiredForSave);
      }

      if (!Id.isValidPkId(node.getParentId())) {
        throw new InstitutionalHierarchyException(
            InstitutionalHierarchyException.ErrorKey.ValidParentIdIsRequiredForSave);
      }

      // If no batch_uid was set, generate one.
      if (StringUtil.isEmpty(node.getBatchUid())) {
        node.setBatchUid(UuidFactory.createFormattedUuid());
      }

      // The domain is saved before the node so that the node row can be persisted with its domain
      // id already set.
      if (!isExistingNode) {
        // Then it's a new node, save out the node's domain first
        Id newDomainId = createNewNodeDomain(node.getName());
        node.setDomainId(newDomainId);
      }
    }

    // For an existing node the stored domain id replaces whatever the bean carries, so a save
    // cannot move a node onto another domain. For the root, the parent and batch uid are forced
    // back to their fixed values.
    if (isExistingNode) {
      try {
        loadedNode = _nodeDao.loadById(node.getId());
        node.setDomainId(loadedNode.getDomainId());

        // Ensure the root node properties arent lost or accidently changed
        if (isRootNode) {
          node.setParentId(null);
          node.setBatchUid(ROOT_NODE_UID);
        }
      } catch (KeyNotFoundException knfe) {
        // An id that looks valid but has no stored row is reported as NodeDoesNotExist rather than
        // as a raw KeyNotFoundException.
        throw new InstitutionalHierarchyException(knfe,
            InstitutionalHierarchyException.ErrorKey.NodeDoesNotExist);
      }
    }

    try {
      _nodeDao.persist(node);
      nodeBean.setNodeId(node.getId());
      nodeBean.setDataSourceId(node.getDataSourceId());

      if (isRootNode) {
        // Cache a reference to the root node
        _rootNode = nodeBean;
      }
      // Affiliates are created only after persist, because each module receives the node with its
      // new id.
      if (!isExistingNode) {
        for (NodeAffiliateModule<? extends NodeAffiliate> module : getAllModules()) {
          createAffiliates(module, node);
        }
      }

      // Reset dirty boolean flag
      _hierarchyDefined = null;
    } catch (PersistenceRuntimeException pre) {
      // Runtime persistence failures are handed to NodeManagerUtil to translate. Nothing after
      // persist in this block runs when persist throws.
      NodeManagerUtil.parseNodePersistException(pre);
    }
  }

  /**
   * Returns false for any id that Id.isValid rejects, without touching the database. Otherwise it
   * compares the id with the root node's id.
   */
  @Override
  public boolean isRootNode(Id nodeId) throws PersistenceException {
    if (Id.isValid(nodeId)) {
      return loadRootNode().getNodeId().equals(nodeId);
    } else {
      return false;
    }
  }

  /**
   * The first call loads the node with batch uid "Top" and caches it. Each call returns a new Node
   * built from the cache rather than the cached object. A missing root row surfaces as
   * PersistenceRuntimeException.
   */
  @Override
  public Node loadRootNode() {
    if (null == _rootNode) {
      try {
        _rootNode = NodeInternal.parseNodeBean(_nodeDao.loadByBatchUid(ROOT_NODE_UID));
      } catch (KeyNotFoundException e) {
        throw new PersistenceRuntimeException(e);
      }
    }
    return new Node(_rootNode);
  }

  /**
   * Every id is validated before any delete runs, so if validation throws for one id, no node in
   * the list is removed.
   */
  @Override
  public void deleteNodes(List<Id> nodeIds) throws InstitutionalHierarchyException {
    for (Id nodeId : nodeIds) {
      NodeManagerUtil.validateNonRootNode(nodeId);
    }

    for (Id nodeId : nodeIds) {
      _nodeDao.deleteById(nodeId);
    }

    // Reset dirty flag
    _hierarchyDefined = null;
  }

  /**
   * After the DAO moves the branch, node lock overrides in tool settings are cleared for the moved
   * node's branch. A failure there is wrapped in InstitutionalHierarchyException after the move
   * has already been made.
   */
  @Override
  public void moveNode(Id sourceNodeId, Id destinationNodeId) throws InstitutionalHierarchyException {
    NodeManagerUtil.validateMove(sourceNodeId, destinationNodeId);

    _nodeDao.moveNode(sourceNodeId, destinationNodeId);

    // Reset any node overrides on the node branch being moved

    try {
      ToolSettingsManagerFactory.getInstance().clearNodeLockOverridesInNodeHierarchy(sourceNodeId);
    } catch (ToolSettingsException | PersistenceException ex) {
      throw new InstitutionalHierarchyException(
          "Error clearing node lock overrides in node branch being moved.", ex);
    }

  }

  @Override
  public void rebuildIndirectAssociations() throws InstitutionalHierarchyException {
    _nodeDao.rebuildIndirectAssociations();
  }

  /**
   * Both lists must be non-empty, or the helpers throw. The domain manager is given usernames and
   * system role identifiers, not ids, keyed by the node's domain in external string form.
   */
  @Override
  public void addNodeAdmins(Id nodeId, List<Id> userIds, List<Id> systemRoleIds)
      throws InstitutionalHierarchyException, PersistenceException {
    NodeInternal node = NodeManagerUtil.getNode(nodeId, false);

    String[] usernames = getUsernames(userIds);
    String[] adminRoleIdents = getSystemRoleIdentifiers(systemRoleIds);

    _domainMgr.saveDomainAdminView(node.getDomainId().toExternalString(), usernames, adminRoleIdents);
  }

  /**
   * The domain manager takes user ids as external strings here. Its ValidationException is
   * rethrown as PersistenceException.
   */
  @Override
  public void removeNodeAdmins(Id nodeId, List<Id> userIds)
      throws InstitutionalHierarchyException, PersistenceException {
    NodeInternal node = NodeManagerUtil.getNode(nodeId, false);

    try {
      _domainMgr.removeDomainAdmins(node.getDomainId().toExternalString(),
          getUserIdsAsExternalString(userIds));
    } catch (ValidationException e) {
      throw new PersistenceException(e);
    }
  }

  /**
   * Each domain admin view on the node's domain becomes one NodeAdministrator holding the admin
   * user and that admin's system roles. A node with no admins yields an empty list.
   */
  @Override
  public List<NodeAdministrator> loadNodeAdmins(Id nodeId) throws PersistenceException {
    if (!Id.isValidPkId(nodeId)) {
      throw new IllegalArgumentException("Valid node id must be specified");
    }

    NodeInternal node = _nodeDao.loadById(nodeId);

    List<NodeAdministrator> nodeAdmins = new ArrayList<>();
    for (DomainAdminView dAdmin : _domainMgr.getDomainAdminViewList(node.getDomainId().toExternalString())) {
      nodeAdmins.add(new NodeAdministrator(dAdmin.getAdminUser(), dAdmin.getSystemRoles()));
    }

    return nodeAdmins;
  }

  /**
   * Asks the domain manager how many domains the user administers, whether or not they belong to
   * nodes, and answers true for a count of at least one.
   */
  @Override
  public boolean isUserNodeAdministrator(Id userId) throws PersistenceException {
    if (!Id.isValidPkId(userId)) {
      throw new IllegalArgumentException("Valid user id must be specified");
    }
    return (_domainMgr.getAdministeredDomainCount(userId)) > 0;
  }

  @Override
  public Node loadNodeById(Id nodeId) throws KeyNotFoundException, PersistenceException {
    if (!Id.isValidPkId(nodeId)) {
      throw new IllegalArgumentException("Valid node id must be specified");
    }
    return NodeInternal.parseNodeBean(_nodeDao.loadById(nodeId));
  }

  @Override
  public Node loadNodeByBatchUid(String batchUID) throws KeyNotFoundException, PersistenceException {
    if (StringUtil.isEmpty(batchUID)) {
      throw new IllegalArgumentException("Non empty value must be provided for batchUID");
    }
    return NodeInternal.parseNodeBean(_nodeDao.loadByBatchUid(batchUID));
  }

  /**
   * The DAO's ancestry order is returned unchanged when closestRelationFirst is true and reversed
   * in place otherwise.
   */
  @Override
  public List<Node> loadNodeAncestry(Id nodeId, boolean closestRelationFirst) throws PersistenceException {
    if (!Id.isValidPkId(nodeId)) {
      throw new IllegalArgumentException("Valid node id must be specified");
    }

    List<NodeInternal> ancestors = _nodeDao.loadNodeAncestry(nodeId);
    List<Node> ancestorBeans = parseNodeBeansList(ancestors);
    if (!closestRelationFirst) {
      Collections.reverse(ancestorBeans);
    }
    return ancestorBeans;
  }

  @Override
  public boolean hasChildren(Id nodeId) throws PersistenceException {
    if (!Id.isValidPkId(nodeId)) {
      throw new IllegalArgumentException("Valid node id must be specified");
    }
    return _nodeDao.hasChildren(nodeId);
  }

  @Override
  public List<Node> loadImmediateChildren(Id nodeId) {
    if (!Id.isValidPkId(nodeId)) {
      throw new IllegalArgumentException("Valid node id must be specified");
    }

    List<NodeInternal> children = _nodeDao.loadImmediateChildren(nodeId);
    List<Node> childrenBeans = parseNodeBeansList(children);
    // Children are sorted by their "name" property. loadAllChildren below keeps the DAO's order
    // instead.
    Collections.sort(childrenBeans, new GenericPropertyComparator("name", Node.class));
    return childrenBeans;
  }

  /** {@inheritDoc} */
  @Override
  public List<Node> loadAllChildren(Id nodeId) throws PersistenceException {
    if (!Id.isValidPkId(nodeId)) {
      throw new IllegalArgumentException("Valid node id must be specified");
    }

    List<NodeInternal> posterity = _nodeDao.loadAllChildren(nodeId);
    List<Node> childrenBeans = parseNodeBeansList(posterity);
    return childrenBeans;
  }

  /**
   * Helper method for converting internal node list into a <code>Node</code> list
   */
  private List<Node> parseNodeBeansList(List<NodeInternal> nodes) {
    // Keeps the input order and size. An empty input gives an empty list.
    List<Node> nodeBeans = new ArrayList<>(nodes.size());
    for (NodeInternal node : nodes) {
      nodeBeans.add(NodeInternal.parseNodeBean(node));
    }
    return nodeBeans;
  }

  /**
   * Each new node domain takes the node's name and a fresh uuid batch uid. The id is read back
   * after saveDomain has assigned it.
   */
  private Id createNewNodeDomain(String domainName) throws PersistenceException {
    NodeDomain d = new NodeDomain();
    d.setName(domainName);
    d.setBatchUid(UuidFactory.createFormattedUuid());
    _domainMgr.saveDomain(d);
    return d.getId();
  }

  /**
   * Resolves each role id to its identifier in input order. An unknown id fails in the loader, and
   * a null or empty list is rejected up front.
   */
  private String[] getSystemRoleIdentifiers(List<Id> systemRoleIds)
      throws InstitutionalHierarchyException, PersistenceException {
    if (CollectionUtils.isEmpty(systemRoleIds)) {
      throw new InstitutionalHierarchyException("SystemRoleIds provided cannot be NULL or empty");
    }

    List<String> systemRoleIdents = new ArrayList<>();

    SystemRoleDbLoader systemRoleLoader = SystemRoleDbLoader.Default.getInstance();
    for (Id systemRoleId : systemRoleIds) {
      SystemRole systemRole = systemRoleLoader.loadById(systemRoleId);
      systemRoleIdents.add(systemRole.getIdentifier());
    }

    return systemRoleIdents.toArray(new String[systemRoleIdents.size()]);
  }

  private String[] getUsernames(List<Id> userIds) throws InstitutionalHierarchyException, PersistenceException {
    if (CollectionUtils.isEmpty(userIds)) {
      throw new InstitutionalHierarchyException("UserIds provided cannot be NULL or empty");
    }

    List<String> usernames = new ArrayList<>();
    UserDbLoader userLoader = UserDbLoader.Default.getInstance();
    // The user is loaded through a map limited to the id and UserName columns, and the name is
    // read back through the same map. Names stay in the same order as the ids.
    FilteredDbObjectMap filteredUserMap = new FilteredDbObjectMap(UserDbMap.MAP, new String[]{"id", "UserName"});
    for (Id userId : userIds) {
      User user = userLoader.loadById(userId, null, false, filteredUserMap);
      usernames.add((String) UserDbMap.MAP.getTargetValue(user, "UserName"));
    }

    return usernames.toArray(new String[usernames.size()]);
  }

  /**
   * Only converts the ids and does not check that the users exist. A null or empty list is
   * rejected.
   */
  private String[] getUserIdsAsExternalString(List<Id> userIds)
      throws InstitutionalHierarchyException {
    if (CollectionUtils.isEmpty(userIds)) {
      throw new InstitutionalHierarchyException("UserIds provided cannot be NULL or empty");
    }

    List<String> users = new ArrayList<>();

    for (Id userId : userIds) {
      users.add(userId.getExternalString());
    }

    return users.toArray(new String[users.size()]);
  }

  /**
   * Only domains that are NodeDomain instances lead to nodes; other domains attached to the object
   * are ignored. An object with no domains leaves the entitlements untouched.
   */
  @Override
  public void addUserNodeAdminEntitlementsRestrictObjAssociation(Identifiable obj,
      Id userId, EntitlementList entitlements) throws PersistenceException {

    if (!Id.isValidPkId(userId) || !Id.isValidPkId(obj.getId())) {
      throw new IllegalArgumentException("Valid user id and persisted object must be provided");
    }

    List<Domain> domains = _domainMgr.getDomainsForObject(obj);
    if (!domains.isEmpty()) {
      List<NodeInternal> nodes = new ArrayList<>();

      for (Domain domain : domains) {
        if (domain instanceof NodeDomain) {
          nodes.add(_nodeDao.loadByDomainId(domain.getId()));
        }
      }

      addUserNodeAdminEntitlements(nodes, userId, entitlements);
    }
  }

  /**
   * Accepts either NodeInternal or Node elements and reads the id from whichever kind it is.
   * Elements of neither type keep Id.UNSET_ID. The root node is skipped, so root admins add
   * nothing through this path.
   */
  @Override
  public <T> void addUserNodeAdminEntitlements(List<T> nodes, Id userId,
      EntitlementList entitlements) throws PersistenceException {
    for (T node : nodes) {
      Id nodeId = Id.UNSET_ID;

      if (node instanceof NodeInternal) {
        nodeId = ((NodeInternal) node).getId();
      } else if (node instanceof Node) {
        nodeId = ((Node) node).getNodeId();
      }

      if (!isRootNode(nodeId)) {
        addUserNodeAdminEntitlements(nodeId, userId, entitlements);
      }
    }
  }

  /**
   * Adds into the caller's list every entitlement of every system role that the user holds as an
   * admin of this node. A user who is not an admin of the node adds nothing.
   */
  @Override
  public void addUserNodeAdminEntitlements(Id nodeId, Id userId,
      EntitlementList entitlements) throws PersistenceException {
    if (!Id.isValidPkId(nodeId) || !Id.isValidPkId(userId)) {
      throw new IllegalArgumentException("Valid node id and user id must be specified");
    }

    List<NodeAdministrator> nodeAdmins = loadNodeAdmins(nodeId);
    for (NodeAdministrator admin : nodeAdmins) {
      if (admin.getNodeAdmin().getId().equals(userId)) {
        for (SystemRole sysRole : admin.getAdminSystemRoles()) {
          entitlements.addAll(sysRole.getEntitlements());
        }
      }
    }
  }

  /**
   * Resolves the user's name through a two-column load and looks up the admin view by name and the
   * node's domain. Returns null when the user is not an admin of that node.
   */
  @Override
  public NodeAdministrator loadNodeAdminByUserId(Id nodeId, Id userId) throws PersistenceException,
      InstitutionalHierarchyException {
    if (!Id.isValidPkId(userId)) {
      throw new IllegalArgumentException("Valid user id must be specified");
    }

    NodeInternal node = NodeManagerUtil.getNode(nodeId, true);
    FilteredDbObjectMap filteredUserMap = new FilteredDbObjectMap(UserDbMap.MAP, new String[]{"id", "UserName"});
    UserDbLoader userLoader = UserDbLoader.Default.getInstance();
    User user = userLoader.loadById(userId, null, false, filteredUserMap);

    DomainManager domainMgr = DomainManagerFactory.getInstance();
    DomainAdminView admin = domainMgr.getDomainAdminView(user.getUserName(),
                                                                      node.getDomainId().toExternalString());

    if (admin == null) {
      return null;
    } else {
      return new NodeAdministrator(admin.getAdminUser(), admin.getSystemRoles());
    }
  }

  /**
   * Collects the distinct system roles that the current context user holds as admin on each node
   * of the given node's ancestry, keyed by role id. When the same role appears on several nodes,
   * the first one met in DAO order is kept.
   */
  @Override
  public HashMap<Id, SystemRole> loadNodeAdminSharedRoles(Id nodeId) throws PersistenceException, InstitutionalHierarchyException {
    if (!Id.isValidPkId(nodeId)) {
      throw new IllegalArgumentException("Valid node id must be specified");
    }

    HashMap<Id, SystemRole> allSharedSystemRoles = new HashMap<>();

    List<NodeInternal> ancestors = _nodeDao.loadNodeAncestry(nodeId);
    Id currentUserId = ContextManagerFactory.getInstance().getContext().getUserId();

    for (NodeInternal ancestorNode : ancestors) {
      // Each call loads the user again, so a long ancestry costs one user load and one admin
      // lookup per node.
      NodeAdministrator nodeAdmin = loadNodeAdminByUserId(ancestorNode.getId(), currentUserId);
      if (nodeAdmin != null) {
        List<SystemRole> adminSystemRoles = nodeAdmin.getAdminSystemRoles();
        for (SystemRole adminRole : adminSystemRoles) {
          if (!allSharedSystemRoles.containsKey(adminRole.getId())) {
            allSharedSystemRoles.put(adminRole.getId(), adminRole);
          }
        }
      }
    }

    return allSharedSystemRoles;
  }

  /**
   * Every domain-admin record for the user is mapped to its node through the domain id, then
   * reloaded by node id to build the bean. A record whose domain has no node fails in
   * loadByDomainId.
   */
  @Override
  public List<Node> loadNodesByAdminUserId(Id userId) throws PersistenceException {
    if (!Id.isValidPkId(userId)) {
      throw new IllegalArgumentException("Valid user id must be specified");
    }

    List<Node> nodeBeans = new ArrayList<>();
    List<DomainAdmin> admins = _domainMgr.getUserDomainAdmins(userId, true);
    for (DomainAdmin admin : admins) {
      NodeInternal node = _nodeDao.loadByDomainId(admin.getDomainId());
      nodeBeans.add(loadNodeById(node.getId()));
    }

    return nodeBeans;
  }

  @Override
  public List<Node> loadNodesByEntitlements(Id userId, List<Entitlement> entitlements) throws PersistenceException {
    if (!Id.isValidPkId(userId)) {
      throw new IllegalArgumentException("Valid user id must be specified");
    }

    List<NodeInternal> nodeBeans = _nodeDao.loadNodesByEntitlements(userId, entitlements);
    return parseNodeBeansList(nodeBeans);
  }

  @Override
  public List<Node> loadValidDestNodesForNodeMoveByEntitlements(Id sourceNodeId, Id userId,
      List<Entitlement> entitlements) throws PersistenceException {
    if (!Id.isValidPkId(sourceNodeId) || !Id.isValidPkId(userId)) {
      throw new IllegalArgumentException("Valid node id and user id must be specified");
    }

    List<NodeInternal> nodeBeans =
        _nodeDao.loadValidDestNodesForNodeMoveByEntitlements(sourceNodeId, userId, entitlements);
    return parseNodeBeansList(nodeBeans);
  }

  /**
   * No argument check is made here, and results keep the DAO search order.
   */
  @Override
  public List<Node> searchNode(NodeSearch search) {
    return parseNodeBeansList(_nodeDao.search(search));
  }

  /**
   * Answers false without any query unless the enterprise community license is available.
   * Otherwise a hierarchy counts as defined when the root has children, for example a root with
   * one child gives true. The answer is cached until a save or delete resets it to null.
   */
  @Override
  public boolean isInstitutionalHierarchyAvailable() throws PersistenceException {

    if (LicenseComponent.ENTERPRISE_COMMUNITY.isAvailable()) {
      if (_hierarchyDefined == null) {
        _hierarchyDefined = _nodeDao.hasChildren(loadRootNode().getNodeId());
      }
      return _hierarchyDefined;
    } else {
      return false;
    }

  }

  /**
   * Creates NodeAffliates for the new nodes.
   * Cannot be done in 1 shot since this needs to be saved first.
   */
  private <T extends NodeAffiliate> void createAffiliates(NodeAffiliateModule<T> module, NodeInternal node)
      throws PersistenceException, InstitutionalHierarchyException {
    NodeAffiliateManagerEx<T> affiliateMgr = NodeManagerExFactory.getAffiliateManagerEx(module);
    affiliateMgr.createAffiliates(module, node);
  }

  /**
   * Every extension registered under the node affiliate module point, each of which receives every
   * newly saved node.
   */
  private Collection<NodeAffiliateModule<? extends NodeAffiliate>> getAllModules() {
    return ExtensionRegistryFactory.getInstance().getExtensions("blackboard.platform.nodeAffiliateModule");
  }

}
