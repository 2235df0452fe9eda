package blackboard.platform.institutionalhierarchy.service.impl;

import blackboard.data.Identifiable;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.institutionalhierarchy.InstitutionalHierarchyEntitlement;
import blackboard.platform.institutionalhierarchy.NodeInternal;
import blackboard.platform.institutionalhierarchy.service.InstitutionalHierarchyException;
import blackboard.platform.institutionalhierarchy.service.Node;
import blackboard.platform.institutionalhierarchy.service.NodeAdminManager;
import blackboard.platform.institutionalhierarchy.service.NodeManagerExFactory;
import blackboard.platform.institutionalhierarchy.service.NodeManagerFactory;
import blackboard.platform.security.DomainAdmin;
import blackboard.platform.security.DomainManager;
import blackboard.platform.security.DomainManagerFactory;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.EntitlementList;
import blackboard.platform.security.SystemRole;
import blackboard.util.BundleUtil;
import blackboard.util.ExceptionUtil;

import java.util.List;

/**
 * Utility class for provisioning helper methods for NodeManager interface.
 *
 */
public class NodeManagerUtil
{
  private static final NodeDAO _dao = new NodeDAO();

  /**
   * An enumeration for known SQL constraints.
   */
  public enum NodeConstraints
  {
    /** parent foreign key constraint. */
    mi_node_fk1,

    /** foreign key constraint. */
    mi_node_fk2,

    /** unique index constraint. */
    mi_node_if2,

    /** batch uid unique key constraint. */
    mi_node_batch_uid_ak
  }

  /**
   * Parses persist exceptions that can occur during saving nodes and returns useful,
   * informative error messages.
   *
   * @param pre PersistenceRuntimeException to parse
   * @throws InstitutionalHierarchyException - throws information for constraint violations
   * @throws PersistenceRuntimeException - if no known constraint violation is found rethrows exception
   */
  public static void parseNodePersistException(PersistenceRuntimeException pre) throws InstitutionalHierarchyException,
      PersistenceRuntimeException
  {
    // The flag only lets the first matching constraint decide; every matching branch throws, so
    // the loop never goes past a match.
    boolean foundConstraint = false;
    for (NodeConstraints nc : NodeConstraints.values())
    {
      if (!foundConstraint && ExceptionUtil.isSqlConstraintViolation(pre, nc.name()))
      {
        foundConstraint = true;
        switch (nc)
        {
        // Only the batch uid key and the parent foreign key map to specific error keys; any other
        // known constraint rethrows the original exception unchanged.
        case mi_node_batch_uid_ak:
          throw new InstitutionalHierarchyException(pre, InstitutionalHierarchyException.ErrorKey.BatchUidIsNotUniqueForSave);
        case mi_node_fk1:
          throw new InstitutionalHierarchyException(pre, InstitutionalHierarchyException.ErrorKey.ValidParentIdIsRequiredForSave);
        default:
        {
          throw pre;
        }
        }
      }
    }
    // No known constraint name matched, so the caller still gets the original exception rather
    // than a silent return.
    if (!foundConstraint) throw pre;
  }

  /**
   * Gets node bean by Id.
   *
   * @param nodeId Id of node to load
   * @param isRootValid - whether root node is valid to load
   * @return NodeInternal loaded
   * @throws IllegalArgumentException - if nodeId is not valid
   * @throws InstitutionalHierarchyException - if node does not exist or isRootValid is set to false and
   * actual node is a root node
   */
  static NodeInternal getNode(Id nodeId, boolean isRootValid) throws InstitutionalHierarchyException
  {
    // Rejects null and non-persisted Ids before any database access.
    if (!Id.isValidPkId(nodeId))
      throw new IllegalArgumentException("Valid node Id must be specified.");

    try
    {
      // The root check runs before loading, so a root node is refused even though it exists.
      if (!isRootValid)
      {
        validateNonRootNode(nodeId);
      }
      return _dao.loadById(nodeId);
    }
    catch (KeyNotFoundException e)
    {
      // A missing row is reported as an institutional hierarchy error instead of leaking the
      // persistence exception.
      throw new InstitutionalHierarchyException(InstitutionalHierarchyException.ErrorKey.NodeDoesNotExist);
    }
  }

  /**
   * Validate a non root node check.
   *
   * @param nodeId - nodeId need to check whether is a root node
   * @throws InstitutionalHierarchyException - if nodeId is a root node, this
   * exception will be thrown
   */
  static void validateNonRootNode(Id nodeId) throws InstitutionalHierarchyException
  {
    try
    {
      if (NodeManagerFactory.getHierarchyManager().isRootNode(nodeId))
        throw new InstitutionalHierarchyException("The operation is not allowed on the root node.",
            InstitutionalHierarchyException.ErrorKey.InvalidUseOfRootNode);
    }
    catch (PersistenceException e)
    {
      // The persistence cause is not attached here, so only the generic error key reaches the
      // caller.
      throw new InstitutionalHierarchyException("Database error retrieving root node",
          InstitutionalHierarchyException.ErrorKey.Generic);
    }
  }

  /**
   * Checks whether current user has a given entitlement via node roles and not
   * via registered security roles. This method will tell if the security context
   * needs to be established or not
   *
   * @param entitlement Entitlement to check
   * @param collObject Context object
   * @return true if the user doesn't have this entitlement in
   * registered SystemRoles
   * @throws PersistenceException
   */
  public static boolean hasEntitlementInNodeRolesOnly(Entitlement entitlement, Identifiable collObject)
      throws PersistenceException
  {
    boolean userEntitledThroughNodeRoleOnly = false;

    // Everything below is evaluated for the user of the current global context.
    User user = ContextManagerFactory.getInstance().getContext().getUser();

    EntitlementList nodeRolesEntitlementsList = new EntitlementList();
    NodeAdminManager adminMgr = NodeManagerExFactory.getNodeAdminManager();
    // With a context object, only node roles tied to that object count; without one, all
    // administered nodes are aggregated.
    if (collObject != null)
    {
      adminMgr.addUserNodeAdminEntitlementsRestrictObjAssociation(collObject, user.getId(), nodeRolesEntitlementsList);
    }
    else
      adminMgr.addUserNodeAdminEntitlements(_dao.loadAdministeredNodes(user.getId()), user.getId(),
          nodeRolesEntitlementsList);

    userEntitledThroughNodeRoleOnly = nodeRolesEntitlementsList.has(entitlement);

    // If no node role grants the entitlement, the answer is false at once and no system roles are
    // read.
    if (userEntitledThroughNodeRoleOnly)
    {
      DomainManager domainManager = DomainManagerFactory.getInstance();
      List<SystemRole> roles = domainManager.getDefaultDomainRolesForUser(user.getUserName());

      // Here true means no default domain role holds the entitlement; false means a system role
      // already grants it, so it is returned straight away.
      userEntitledThroughNodeRoleOnly = checkEntitlementInRoles(roles, entitlement);

      if (!userEntitledThroughNodeRoleOnly)
        return userEntitledThroughNodeRoleOnly;

      if (collObject != null)
      {
        // Effective roles for the object get a second chance to grant the entitlement outside node
        // roles.
        roles = domainManager.getEffectiveRoles(user.getId(), collObject);

        userEntitledThroughNodeRoleOnly = checkEntitlementInRoles(roles, entitlement);

      }
      else
      {
        // get domain admin roles
        List<DomainAdmin> domainAdmins = domainManager.getUserDomainAdmins(user.getId());
        // Any domain admin role holding the entitlement means it is not node-role only.
        for (DomainAdmin admin : domainAdmins)
        {
          if (admin.getSystemRole().getEntitlements().has(entitlement))
          {
            userEntitledThroughNodeRoleOnly = false;
            return userEntitledThroughNodeRoleOnly;
          }
        }
      }
    }

    return userEntitledThroughNodeRoleOnly;
  }

  /**
   * Helper method to verify whether list of roles contain entitlement or not
   *
   * @param roles
   * @param entitlement
   * @return true if no role in the list contains the entitlement
   */
  private static boolean checkEntitlementInRoles(List<SystemRole> roles, Entitlement entitlement)
  {
    // Starts true so an empty role list counts as "not granted by any role".
    boolean userEntitledThroughNodeRoleOnly;
    userEntitledThroughNodeRoleOnly = true;
    for (SystemRole role : roles)
    {
      if (role.getEntitlements().has(entitlement))
      {
        userEntitledThroughNodeRoleOnly = false;
        break;
      }
    }
    return userEntitledThroughNodeRoleOnly;
  }

  /**
   * Performs validation that source node can be moved underneath destination node.
   *
   * @param sourceNodeId Id of the node to move
   * @param destinationNodeId Id of the destination node
   * @throws IllegalArgumentException - if nodeId or destinationNodeId is not valid
   * @throws InstitutionalHierarchyException - if source node does not exist; move operation
   * on root node is illegal or destination is not a valid destination as descendants
   * of source node cannot be used as destination nodes for this node.
   */
  public static void validateMove(Id sourceNodeId, Id destinationNodeId) throws InstitutionalHierarchyException
  {
    try
    {
      // Only validity is checked here; the source Id is checked more strictly by getNode.
      if (!Id.isValid(destinationNodeId))
        throw new IllegalArgumentException("Invalid Id provided for destinationNode for node move operation");

      // Passing false makes moving the root node fail with InvalidUseOfRootNode.
      NodeInternal sourceNode = getNode(sourceNodeId, false);

      // Refuses a move onto itself, onto its current parent, or under one of its own descendants,
      // since the destination's ancestry would then contain the source.
      if (sourceNodeId.equals(destinationNodeId) || destinationNodeId.equals(sourceNode.getParentId())
          || _dao.loadNodeAncestry(destinationNodeId).contains(sourceNode))
      {
        throw new InstitutionalHierarchyException(BundleUtil.getMessage("institutional_hierarchy",
            "manage.page.move.node.error"), InstitutionalHierarchyException.ErrorKey.InvalidDestinationNodeForMove);
      }

    }
    catch (PersistenceException e)
    {
      throw new InstitutionalHierarchyException("Database error has occurred while validating node move operation", e,
          InstitutionalHierarchyException.ErrorKey.Generic);
    }
  }

  /**
   * Checks if user can change primary node.
   *
   * @param primaryNodeId - primary node
   * @param associatedNodes - nodes associated with current object
   * @param addObjectEntitlement - add object entitlement
   * @return true if user is entitled to change primary node
   */
  public static boolean canChangePrimaryNode(Id primaryNodeId, List<Node> associatedNodes,
      InstitutionalHierarchyEntitlement addObjectEntitlement)
  {
    // A null primary node lets any associated node count; otherwise the user must be entitled on
    // the primary node first.
    if (primaryNodeId == null || addObjectEntitlement.isEntitled(primaryNodeId))
    {
      for (Node multiInstNodeBean : associatedNodes)
      {
        // True only if at least one other associated node is also entitled, so an empty list or a
        // list holding only the primary node gives false.
        if (!multiInstNodeBean.getNodeId().equals(primaryNodeId)
            && addObjectEntitlement.isEntitled(multiInstNodeBean.getNodeId()))
        {
          return true;
        }
      }
    }
    return false;
  }
}
