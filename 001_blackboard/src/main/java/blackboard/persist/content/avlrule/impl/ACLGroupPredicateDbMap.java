/*
 * Declares the one shared mapping between ACLGroupPredicate and the avl_crit_acl_group table,
 * which the group predicate loader and persister use for every query and delete.
 */
package blackboard.persist.content.avlrule.impl;

import blackboard.data.content.avlrule.ACLGroupPredicate;
import blackboard.data.content.avlrule.AvailabilityCriteria;
import blackboard.data.course.Group;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;

/**
 * The {@link ACLGroupPredicate} database mapping information.
 * 
 * @see ACLGroupPredicateDbPersisterImpl
 * @see ACLGroupPredicateDbLoaderImpl
 */
public class ACLGroupPredicateDbMap
{
    /**
     * The <code>DbObjectMap</code> instance.
     */
    public static final DbObjectMap MAP;

    static
    {
        MAP = new DbBbObjectMap(ACLGroupPredicate.class, "avl_crit_acl_group");
        // The id mapping is the only one whose last flag is true and whose Use values are OUTPUT
        // and NONE, unlike the two foreign keys below.
        MAP.addMapping(new IdMapping("id", ACLGroupPredicate.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
        MAP.addMapping(new IdMapping("CriteriaId", AvailabilityCriteria.DATA_TYPE, "avl_crit_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
        // The names id, CriteriaId and GroupId are the ones the loader passes to addWhere, so they
        // must stay in step with it.
        MAP.addMapping(new IdMapping("GroupId", Group.DATA_TYPE, "groups_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    }
}
