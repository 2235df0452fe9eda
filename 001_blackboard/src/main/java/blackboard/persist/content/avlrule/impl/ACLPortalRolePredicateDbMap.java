/*
 * Declares the one shared mapping between ACLPortalRolePredicate and the avl_crit_acl_portal_role
 * table, used by the portal role predicate loader and persister for their queries, writes and
 * deletes.
 */
package blackboard.persist.content.avlrule.impl;

import blackboard.data.content.avlrule.ACLPortalRolePredicate;
import blackboard.data.content.avlrule.AvailabilityCriteria;
import blackboard.data.role.PortalRole;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;

/**
 * The {@link ACLPortalRolePredicate} database mapping information
 * 
 * @see ACLPortalRolePredicateDbPersisterImpl
 * @see ACLPortalRolePredicateDbLoaderImpl
 */
public class ACLPortalRolePredicateDbMap
{
    /**
     * The <code>DbObjectMap</code> instance.
     */
    public static final DbObjectMap MAP;

    static
    {
        MAP = new DbBbObjectMap(ACLPortalRolePredicate.class, "avl_crit_acl_portal_role");
        // The id mapping is the only one whose last flag is true and whose Use values are OUTPUT
        // and NONE, unlike the two foreign key columns after it.
        MAP.addMapping(new IdMapping("id", ACLPortalRolePredicate.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
        MAP.addMapping(new IdMapping("CriteriaId", AvailabilityCriteria.DATA_TYPE, "avl_crit_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
        // The names id, CriteriaId and PortalRoleId are the ones the loader filters on, so a
        // change here must be matched there.
        MAP.addMapping(new IdMapping("PortalRoleId", PortalRole.DATA_TYPE, "portal_role_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    }
}
