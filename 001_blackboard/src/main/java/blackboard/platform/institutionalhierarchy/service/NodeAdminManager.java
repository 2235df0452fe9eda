/*
 * Declares, without implementing, the operations on node administrators: adding and removing admin
 * users on a node, loading a node's admins or the nodes a user administers, and filtering nodes by
 * entitlements. It also declares three entitlement methods that take a user Id and an
 * EntitlementList together with a list, an Id or an Identifiable.
 */
package blackboard.platform.institutionalhierarchy.service;

import blackboard.data.Identifiable;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.institutionalhierarchy.NodeAdministrator;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.EntitlementList;
import blackboard.platform.security.SystemRole;

import java.util.HashMap;
import java.util.List;

public abstract interface NodeAdminManager
{
  /**
   * Also declares InstitutionalHierarchyException, as do removeNodeAdmins, loadNodeAdminByUserId
   * and loadNodeAdminSharedRoles; the remaining methods declare only PersistenceException.
   */
  public abstract void addNodeAdmins(Id nodeId, List<Id> userIds, List<Id> roleIds)
    throws InstitutionalHierarchyException, PersistenceException;

  public abstract void removeNodeAdmins(Id nodeId, List<Id> userIds)
    throws InstitutionalHierarchyException, PersistenceException;

  public abstract List<NodeAdministrator> loadNodeAdmins(Id nodeId)
    throws PersistenceException;

  public abstract NodeAdministrator loadNodeAdminByUserId(Id nodeId, Id userId)
    throws PersistenceException, InstitutionalHierarchyException;

  public abstract List<Node> loadNodesByAdminUserId(Id userId)
    throws PersistenceException;

  public abstract List<Node> loadNodesByEntitlements(Id userId, List<Entitlement> entitlements)
    throws PersistenceException;

  public abstract List<Node> loadValidDestNodesForNodeMoveByEntitlements(Id userId, Id nodeId, List<Entitlement> entitlements)
    throws PersistenceException;

  /**
   * Returns a HashMap keyed by Id, so each Id maps to at most one SystemRole.
   */
  public abstract HashMap<Id, SystemRole> loadNodeAdminSharedRoles(Id nodeId)
    throws PersistenceException, InstitutionalHierarchyException;

  public abstract boolean isUserNodeAdministrator(Id userId)
    throws PersistenceException;

  /**
   * Generic overload for a list of objects; a call passing a single Id resolves to the next
   * overload instead.
   */
  public abstract <T> void addUserNodeAdminEntitlements(List<T> objects, Id userId, EntitlementList entitlements)
    throws PersistenceException;

  public abstract void addUserNodeAdminEntitlements(Id objectId, Id userId, EntitlementList entitlements)
    throws PersistenceException;

  /**
   * Takes an Identifiable rather than an Id or a list, unlike the two overloads above.
   */
  public abstract void addUserNodeAdminEntitlementsRestrictObjAssociation(Identifiable object, Id userId, EntitlementList entitlements)
    throws PersistenceException;
}
