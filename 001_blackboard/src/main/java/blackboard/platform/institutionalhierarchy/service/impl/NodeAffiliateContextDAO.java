/*
 * Loads and updates node affiliate contexts, which are records keyed by a hierarchy node id, an
 * affiliate group id, an affiliate identifier and an optional associated object type. The first
 * two loaders build a SimpleSelectQuery against the DAO's own mapping. The rest load named
 * external queries, bind the same key values and set an "includeAssociatedObjectType" variable, so
 * a null type leaves that filter out. Each method builds, runs and discards its own query, so no
 * state is shared between calls apart from the mapping inherited from SimpleDAO.
 */
package blackboard.platform.institutionalhierarchy.service.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.RowTransformer;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalModificationQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.institutionalhierarchy.HeavyNodeAffiliateContext;
import blackboard.platform.institutionalhierarchy.NodeAffiliateContext;
import blackboard.platform.institutionalhierarchy.NodeInternal;

import java.util.List;

public class NodeAffiliateContextDAO extends SimpleDAO<NodeAffiliateContext> {
    public NodeAffiliateContextDAO() {
        super(NodeAffiliateContext.class);
    }

    /**
     * Returns every context for the node and group. When associatedObjectType is null no type
     * condition is added, so contexts of all types come back together.
     */
    public List<NodeAffiliateContext> loadAffiliateGroupContext(String affiliateGroupId, Id nodeId, AssociatedObjectType associatedObjectType) {
        SimpleSelectQuery query = new SimpleSelectQuery(this.getDAOSupport().getMap());
        query.addWhere("nodeId", nodeId);
        query.addWhere("affiliateGroupId", affiliateGroupId);
        if (associatedObjectType != null) {
            query.addWhere("associatedObjectType", associatedObjectType);
        }
        return this.getDAOSupport().loadList(query);
    }

    /**
     * Note the argument order, which is group identifier then affiliate identifier.
     * loadOverrideSensitiveAffiliateContextByNode takes them the other way round, and both are
     * Strings, so a swapped call still compiles.
     */
    public NodeAffiliateContext loadAffiliateContextByNode(String affiliateGroupIdentifier, String affiliateIdentifier, Id nodeId, AssociatedObjectType associatedObjectType) {
        SimpleSelectQuery query = new SimpleSelectQuery(this.getDAOSupport().getMap());
        query.addWhere("nodeId", nodeId);
        query.addWhere("affiliateId", affiliateIdentifier);
        query.addWhere("affiliateGroupId", affiliateGroupIdentifier);
        if (associatedObjectType != null) {
            query.addWhere("associatedObjectType", associatedObjectType);
        }
        // A missing row is turned into a null return, so callers test for null instead of catching
        // KeyNotFoundException.
        try {
            return this.getDAOSupport().load(query);
        } catch (KeyNotFoundException e) {
            return null;
        }
    }

    /**
     * Uses the named "load.context.affiliate" query instead of the simple equality query above.
     * Unlike loadAffiliateContextByNode, it does not catch KeyNotFoundException, and it declares
     * PersistenceException.
     */
    public NodeAffiliateContext loadOverrideSensitiveAffiliateContextByNode(final String affiliateIdentifier, final String affiliateGroupIdentifier, final Id nodeId, final AssociatedObjectType associatedObjectType) throws PersistenceException {
        ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("institutional_hierarchy/institutional_hierarchy/load.context.affiliate");
        query.addMap(this.getDAOSupport().getMap());
        query.setValue("nodeId", nodeId);
        query.setValue("affiliateId", affiliateIdentifier);
        query.setValue("affiliateGroupId", affiliateGroupIdentifier);
        // This variable must match whether the type value is bound below. The named query reads it
        // to decide whether to include the type predicate.
        query.setVariable("includeAssociatedObjectType", associatedObjectType != null);
        if (associatedObjectType != null) {
            query.setValue("associatedObjectType", associatedObjectType);
        }
        query.run();
        // The query is expected to yield a single NodeAffiliateContext. The cast fails if it
        // produces another type.
        return (NodeAffiliateContext) query.getResult();
    }

    public List<NodeAffiliateContext> loadAffiliateContextListByNode(final String affiliateGroupIdentifier, final Id nodeId, final AssociatedObjectType associatedObjectType) throws PersistenceException {
        ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("institutional_hierarchy/institutional_hierarchy/load.context.affiliate.list");
        query.addMap(this.getDAOSupport().getMap());
        query.setValue("nodeId", nodeId);
        query.setValue("affiliateGroupId", affiliateGroupIdentifier);
        // As in the single loader, a null type sets the variable to false and leaves
        // associatedObjectType unbound.
        query.setVariable("includeAssociatedObjectType", associatedObjectType != null);
        if (associatedObjectType != null) {
            query.setValue("associatedObjectType", associatedObjectType);
        }
        query.run();
        // QueryLoader collects every row the run query produced into a list of contexts.
        return new QueryLoader<NodeAffiliateContext>().getResults(query);
    }

    public List<HeavyNodeAffiliateContext> loadAffiliateContextListByNodeHeavy(final String affiliateGroupIdentifier, final Id nodeId, final AssociatedObjectType associatedObjectType) throws PersistenceException {
        ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("institutional_hierarchy/institutional_hierarchy/load.context.affiliate.list.heavy");
        query.addMap(this.getDAOSupport().getMap());
        // The node mapping is added alongside the context mapping so each result row carries both
        // a context and its node. The row transformer below depends on this.
        query.addMap(AnnotationMappingFactory.getMap(NodeInternal.class));
        query.setValue("nodeId", nodeId);
        query.setValue("affiliateGroupId", affiliateGroupIdentifier);
        query.setVariable("includeAssociatedObjectType", associatedObjectType != null);
        if (associatedObjectType != null) {
            query.setValue("associatedObjectType", associatedObjectType);
        }

        // Each row holds the context and its node; combine them into one heavy context
        query.setRowTransformer(new RowTransformer() {
            @Override
            public Object transformRow(List<Object> objects) {
                // Index 0 is read as the context and index 1 as the node. If the query's column
                // order or the added maps change, these casts break.
                NodeAffiliateContext nodeAffiliateContext = (NodeAffiliateContext) objects.get(0);
                NodeInternal nodeInternal = (NodeInternal) objects.get(1);
                // The internal node is converted through NodeInternal.parseNodeBean before it is
                // paired with the context.
                return new HeavyNodeAffiliateContext(nodeAffiliateContext, NodeInternal.parseNodeBean(nodeInternal));
            }
        });
        query.run();
        return new QueryLoader<HeavyNodeAffiliateContext>().getResults(query);
    }

    /**
     * Runs the database-specific child-context update for the given context's node, group,
     * affiliate and type, writing contextOverrideId. Passing a null id sets the "setNull" variable
     * so the query writes null.
     */
    public void setChildContextOverrides(NodeAffiliateContext context, Id contextOverrideId) throws PersistenceException {
        ExternalModificationQuery query = ExternalQueryFactory.getInstance().loadModify("institutional_hierarchy/institutional_hierarchy_db_specific/update.child.contexts");
        query.addMap(this.getDAOSupport().getMap());
        query.setValue("nodeId", context.getNodeId());
        query.setValue("affiliateGroupId", context.getAffiliateGroupId());
        query.setValue("affiliateId", context.getAffiliateIdentifier());
        // The type is bound even when it is null. In that case includeAssociatedObjectType is
        // false, and the query is left to ignore the value.
        query.setValue("associatedObjectType", context.getAssociatedObjectType());
        query.setValue("contextOverrideId", contextOverrideId);
        query.setVariable("includeAssociatedObjectType", context.getAssociatedObjectType() != null);
        // Example: contextOverrideId null gives setNull true, so the override column is cleared. A
        // non-null id gives false, so that id is written.
        query.setVariable("setNull", contextOverrideId == null);
        query.run();
    }

    /**
     * Same pattern as setChildContextOverrides, but it targets the node lock override through its
     * own named query and the "nodeLockOverrideId" value.
     */
    public void setChildNodeLockOverrides(NodeAffiliateContext context, Id nodeLockOverrideId) throws PersistenceException {
        ExternalModificationQuery query = ExternalQueryFactory.getInstance().loadModify("institutional_hierarchy/institutional_hierarchy_db_specific/update.child.node.lock.override.contexts");
        query.addMap(this.getDAOSupport().getMap());
        query.setValue("nodeId", context.getNodeId());
        query.setValue("affiliateGroupId", context.getAffiliateGroupId());
        query.setValue("affiliateId", context.getAffiliateIdentifier());
        query.setValue("associatedObjectType", context.getAssociatedObjectType());
        query.setValue("nodeLockOverrideId", nodeLockOverrideId);
        query.setVariable("includeAssociatedObjectType", context.getAssociatedObjectType() != null);
        // A null nodeLockOverrideId switches the query to clearing the lock override.
        query.setVariable("setNull", nodeLockOverrideId == null);
        query.run();
    }

    /**
     * Loads child contexts of the given context, filtered by the lock profile's nodeLocked flag.
     * Both context and lockProfile are dereferenced here, so neither may be null.
     */
    public List<NodeAffiliateContext> loadChildAffiliateContextsByLockProfile(NodeAffiliateContext context, NodeAffiliateContext.LockProfile lockProfile) throws PersistenceException {
        ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("institutional_hierarchy/institutional_hierarchy_db_specific/load.child.contexts.by.lockprofile");
        query.addMap(this.getDAOSupport().getMap());
        query.setValue("nodeId", context.getNodeId());
        query.setValue("affiliateGroupId", context.getAffiliateGroupId());
        query.setValue("affiliateId", context.getAffiliateIdentifier());
        query.setValue("associatedObjectType", context.getAssociatedObjectType());
        query.setVariable("includeAssociatedObjectType", context.getAssociatedObjectType() != null);
        // Only nodeLocked from the profile is passed to the query, so profiles that differ in
        // other fields select the same rows.
        query.setValue("nodeLocked", lockProfile.nodeLocked);
        query.run();
        return new QueryLoader<NodeAffiliateContext>().getResults(query);
    }
}
