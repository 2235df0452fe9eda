package blackboard.platform.institutionalhierarchy.util;

import blackboard.data.IBbObject;
import blackboard.data.navigation.NavigationItem;
import blackboard.data.navigation.ToolSettings;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextEntry;
import blackboard.platform.context.ContextHandler;
import blackboard.platform.context.impl.ContextImpl;
import blackboard.platform.institutionalhierarchy.InstitutionalHierarchyEntitlement;
import blackboard.platform.institutionalhierarchy.NodeInternal;
import blackboard.platform.institutionalhierarchy.service.Node;
import blackboard.platform.institutionalhierarchy.service.NodeAdminManager;
import blackboard.platform.institutionalhierarchy.service.NodeManager;
import blackboard.platform.institutionalhierarchy.service.NodeManagerExFactory;
import blackboard.platform.institutionalhierarchy.service.NodeManagerFactory;
import blackboard.platform.institutionalhierarchy.service.impl.NodeDAO;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.EntitlementList;
import blackboard.platform.security.Entitlements;
import blackboard.platform.security.SecurityContext;
import blackboard.util.StringUtil;
import blackboard.util.resolver.Resolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Implementation class for context handler of multiple institution hierarchy requests.
 *
 */
public class NodeContextHandlerImpl implements ContextHandler
{
  private static final String EFFECTIVE_ENTITLEMENTS = "multi_institution_hierarchy.effective_entitlements";
  private static final Entitlement NODE_VIEW_ENTITLEMENT =
      InstitutionalHierarchyEntitlement.HierarchyMgrView.getEntitlement();
  private EntitlementList _excludedEntitlements;

  private final NodeManager _nodeMgr = NodeManagerFactory.getHierarchyManager();
  private final NodeAdminManager _adminMgr = NodeManagerExFactory.getNodeAdminManager();
  private static final NodeDAO _nodeDao = new NodeDAO();

  @Override
  public Entitlements getEffectiveEntitlements(Context ctx)
  {
    // Entitlements are computed once per context and cached under this attribute.
    EntitlementList e = (EntitlementList) ctx.getAttribute(EFFECTIVE_ENTITLEMENTS);
    if (null == e)
    {
      Id nodeIdInContext = NodeContext.getInstance(ctx).getNodeId();
      Id userIdInContext = ctx.getUserId();
      e = new EntitlementList();

      /*
       * if NOT at a node context, return the institution entitlements of the
       * user's administered nodes
       */
      if (null == nodeIdInContext)
      {
        // Only ContextImpl exposes a context target; other Context types fall back to the
        // aggregate branch.
        IBbObject contextTarget = ctx instanceof ContextImpl ? ((ContextImpl) ctx).getContextTarget() : null;
        try
        {
          if (Id.isValidPkId(userIdInContext) && _adminMgr.isUserNodeAdministrator(userIdInContext))
          {
            // A course context wins unless the admin panel override is active, in which case the
            // context target or all administered nodes are used.
            if (null != ctx.getCourse() && Context.OverrideType.ADMIN_PANEL != ctx.getContextOverride())
            {
              // course entitlements
              _adminMgr.addUserNodeAdminEntitlementsRestrictObjAssociation(ctx.getCourse(), userIdInContext, e);
            }
            else if (null != contextTarget)
            {
              _adminMgr.addUserNodeAdminEntitlementsRestrictObjAssociation(contextTarget, userIdInContext, e);
            }
            else
            {
              // aggregate all entitlements from administered nodes
              _adminMgr.addUserNodeAdminEntitlements(_nodeDao.loadAdministeredNodes(userIdInContext), userIdInContext,
                  e);
            }
          }
        }
        catch (PersistenceException pe)
        {
          // simplify exception catching
          throw new RuntimeException(pe);
        }
      }
      /*
       * if IS at a hierarchy node, return the node entitlements for this
       * hierarchy node and path to root; at the root node only the view
       * entitlement applies
       */
      else if (Id.isValid(nodeIdInContext) && Id.isValidPkId(userIdInContext))
      {
        try
        {
          // At the root only view access is possible, and only if the user can view some node
          // anywhere in the hierarchy.
          if (nodeIdInContext.equals(_nodeMgr.loadRootNode().getNodeId()))
          {
            EntitlementList aggregateEntList = new EntitlementList();
            _adminMgr.addUserNodeAdminEntitlements(getAllHierarchyNodes(), userIdInContext, aggregateEntList);

            // so if the user can view any node, give them view access to the top level node
            if (aggregateEntList.has(NODE_VIEW_ENTITLEMENT))
              e.add(NODE_VIEW_ENTITLEMENT);
          }
          else
          {
            // get all ancestor nodes below root
            List<Node> nodeAncestry = _nodeMgr.loadNodeAncestry(nodeIdInContext, false);
            // aggregate all entitlements from current and ancestor nodes
            _adminMgr.addUserNodeAdminEntitlements(nodeAncestry, userIdInContext, e);
          }
        }
        catch (PersistenceException pe)
        {
          // simplify exception catching
          throw new RuntimeException(pe);
        }

      }
      // Exclusions are applied before caching, so the cached list never holds excluded
      // entitlements.
      removeExcludedEntitlements(e, getExcludedEntitlements());
      // An empty list is cached too, so a non-administrator is not recomputed on every call.
      ctx.setAttribute(EFFECTIVE_ENTITLEMENTS, e);
    }
    return e;
  }

  /**
   * Removes the excluded entitlements from the given entitlement list.
   *
   * @param e entitlement list to modify
   * @param excluded entitlements to remove
   */
  private void removeExcludedEntitlements(EntitlementList e, EntitlementList excluded)
  {
    for (Entitlement entitlement : excluded)
      e.remove(entitlement);
  }

  /**
   * Return a list of all the entitlements which should be excluded from the
   * My Institution module
   *
   * @return EntitlementList
   */
  public EntitlementList getExcludedEntitlements()
      throws RuntimeException
  {
    // Built lazily on first use and then reused for the life of this handler.
    if (_excludedEntitlements != null)
      return _excludedEntitlements;

    _excludedEntitlements = new EntitlementList();

    List<NavigationItem> navItems = new ArrayList<NavigationItem>();
    try
    {
      for(ToolSettings.SettingNavItemFamily navItemFamily : ToolSettings.SettingNavItemFamily.values())
        navItems.addAll(navItemFamily.getNavItems());
      for(ToolSettings.SettingNavItem navItem : ToolSettings.SettingNavItem.values())
        navItems.add(navItem.getNavItem());

      for(NavigationItem navItem : navItems)
        _excludedEntitlements.add(new Entitlement(navItem.getEntitlementUid()));
    }
    catch(PersistenceException pe)
    {
      // Reset on failure so the next call retries instead of returning a half-filled list.
      _excludedEntitlements = null;
      throw new RuntimeException(pe);
    }
    return _excludedEntitlements;
  }

  /**
   * Returns all Multi Institution Hierarchy nodes
   *
   * @return List of all nodes in the Multi Institution Hierarchy
   */
  private List<NodeInternal> getAllHierarchyNodes()
  {
    return _nodeDao.loadAll();
  }

  @Override
  public Entitlements getRestrictedEntitlements(Context ctx)
  {
    // This handler never restricts entitlements.
    return ContextHandler.EMPTY_RESTRICTED_ENTITLEMENTS;
  }

  @Override
  public List<SecurityContext> getSecurityContexts(Context ctx)
  {
    Id userIdInContext = ctx.getUserId();
    if (!Id.isValidPkId(userIdInContext))
    {
      // Anonymous or invalid users get no node security contexts.
      return Collections.emptyList();
    }
    List<SecurityContext> contexts = new ArrayList<SecurityContext>();
    boolean userCanViewAtLeastOneNode = false;
    HashMap<Id, EntitlementList> nodeEntitlementMap = new HashMap<Id, EntitlementList>();
    try
    {
      /*
       * Look at each node the user administers separately as opposed to looking at them all together.
       * If we don't do this, we will end up bestowing permissions to nodes the user does not administer
       */
      for(NodeInternal administeredNode : _nodeDao.loadAdministeredNodes(userIdInContext))
      {
        EntitlementList eList = new EntitlementList();
        Id administeredNodeId = administeredNode.getId();
        // Entitlements are gathered per administered node and pushed only into that node's
        // subtree.
        _adminMgr.addUserNodeAdminEntitlements(administeredNodeId, userIdInContext, eList);
        // once we know what roles the user has on this node, propagate them down into their subnodes
        List<Node> nodeSubtreeList = _nodeMgr.loadAllChildren(administeredNodeId);
        for(Node node : nodeSubtreeList)
        {
          Id nodeId = node.getNodeId();
          // A node reached from several administered ancestors gets the union of their
          // entitlements.
          if(nodeEntitlementMap.containsKey(nodeId))
          {
            EntitlementList oldEList = nodeEntitlementMap.get(nodeId);
            oldEList.addAll(eList);
          }
          else
          {
            EntitlementList newEList = new EntitlementList();
            newEList.addAll(eList);
            nodeEntitlementMap.put(nodeId, newEList);
          }
        }
      }
      // make SecurityContext array from the ones we collected.
      if(!nodeEntitlementMap.isEmpty())
      {
        for(Map.Entry<Id, EntitlementList> nodeEntitlementEntry : nodeEntitlementMap.entrySet())
        {
          EntitlementList e = nodeEntitlementEntry.getValue();
          // Nodes with no entitlements produce no security context.
          if (e.size() > 0)
          {
            Id nodeId = nodeEntitlementEntry.getKey();
            contexts.add(new NodeAdminSecurityContext(nodeId, e));

            // VIEW entitlement is special because it is also granted on the root node.
            if(!userCanViewAtLeastOneNode)
            {
              userCanViewAtLeastOneNode = e.has(NODE_VIEW_ENTITLEMENT);
            }
          }
        }
      }
      // add VIEW entitlement to root
      if(userCanViewAtLeastOneNode)
      {
        EntitlementList e = new EntitlementList();
        e.add(NODE_VIEW_ENTITLEMENT);
        // Root only ever gets the view entitlement, mirroring getEffectiveEntitlements at the
        // root.
        contexts.add(new NodeAdminSecurityContext(_nodeMgr.loadRootNode().getNodeId(), e));
      }
    }
    catch(PersistenceException pe)
    {
      // On a load failure the contexts collected so far are still returned.
      LogServiceFactory.getInstance().logWarning("Could not load ", pe);
    }
    return contexts;
  }

  @Override
  public List<ContextEntry> resolveKeys(HttpServletRequest request, BbPersistenceManager bpm)
  {
    List<ContextEntry> list = new ArrayList<ContextEntry>();

    addNode(request, list);

    return list;
  }

  /**
   * Store node Id and node object in context if the node id request parameter is found.
   *
   * @param request HTTP Request object
   * @param list List of context entries
   */
  private void addNode(HttpServletRequest request, List<ContextEntry> list)
  {
    String idStr = request.getParameter(NodeContext.NODE_ID_PARAM);
    if (StringUtil.notEmpty(idStr))
    {
      try
      {
        // An unparseable id string is not caught here.
        Id nodeId = Id.generateId(NodeInternal.DATA_TYPE, idStr);
        Node nodeBean = _nodeMgr.loadNodeById(nodeId);
        list.add(new ContextEntry(NodeContext.NODE_ID, nodeId));
        list.add(new ContextEntry(NodeContext.NODE_BEAN, nodeBean));

        // Lets mi_node patterns in later output resolve against this request's node.
        Resolver.attachResolverToContext(new NodeResolver(nodeBean));
      }
      catch (KeyNotFoundException knfe)
      {
        // unknown node id: leave the context without node entries
      }
      catch (PersistenceException pe)
      {
        // simplify exception catching
        throw new RuntimeException(pe);
      }
    }
  }

  /**
   * Trivial SecurityContext implementation.
   */
  private static class NodeAdminSecurityContext implements SecurityContext
  {
    private final Id _nodeId;
    private final Entitlements _nodeAdminEntitlements;

    public NodeAdminSecurityContext(Id nodeId, Entitlements nodeAdminEntitlements)
    {
      _nodeId = nodeId;
      _nodeAdminEntitlements = nodeAdminEntitlements;
    }

    @Override
    public Id getContextId()
    {
      return _nodeId;
    }

    @Override
    public Entitlements getEntitlements()
    {
      return _nodeAdminEntitlements;
    }
  }

}
