/*
 * Declares the one shared mapping between ACLUserPredicate and the avl_crit_acl_user table, which
 * the user predicate loader and persister use for every query and delete.
 */
package blackboard.persist.content.avlrule.impl;

import blackboard.data.content.avlrule.ACLUserPredicate;
import blackboard.data.content.avlrule.AvailabilityCriteria;
import blackboard.data.user.User;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;

/**
 * The {@link ACLUserPredicate} database mapping information.
 * 
 * @see ACLUserPredicateDbPersisterImpl
 * @see ACLUserPredicateDbLoaderImpl
 */
public class ACLUserPredicateDbMap
{
    /**
     * The <code>DbObjectMap</code> instance.
     */
    public static final DbObjectMap MAP;

    static
    {
        MAP = new DbBbObjectMap(ACLUserPredicate.class, "avl_crit_acl_user");
        // The id mapping is the only one whose last flag is true and whose Use values are OUTPUT
        // and NONE, unlike the two foreign keys below.
        MAP.addMapping(new IdMapping("id", ACLUserPredicate.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
        MAP.addMapping(new IdMapping("CriteriaId", AvailabilityCriteria.DATA_TYPE, "avl_crit_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
        // The names id, CriteriaId and UserId are the ones the loader passes to addWhere, so they
        // must stay in step with it.
        MAP.addMapping(new IdMapping("UserId", User.DATA_TYPE, "users_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    }
}
