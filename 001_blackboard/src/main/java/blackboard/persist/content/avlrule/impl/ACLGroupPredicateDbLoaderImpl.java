/*
 * Reads the group predicates of availability criteria from the database, building each query from
 * ACLGroupPredicateDbMap.MAP and handing it to the inherited loadObject or loadList. Every lookup
 * comes as a pair of overloads: the short one forwards with a null Connection, and the long one
 * runs on a connection the caller already holds. The strings given to addWhere and addOrderBy are
 * property names registered in the map, so renaming one there breaks these queries.
 */
package blackboard.persist.content.avlrule.impl;

import blackboard.data.content.avlrule.ACLGroupPredicate;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.avlrule.ACLGroupPredicateDbLoader;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;

import java.sql.Connection;
import java.util.List;

/**
 * The {@link blackboard.persist.content.avlrule.ACLGroupPredicateDbLoader} interface implementation.
 * 
 */
public class ACLGroupPredicateDbLoaderImpl extends NewBaseDbLoader<ACLGroupPredicate> implements ACLGroupPredicateDbLoader
{
    @Override
    public ACLGroupPredicate loadById(Id id) throws KeyNotFoundException, PersistenceException
    {
        return loadById(id, null);
    }

    @Override
    public ACLGroupPredicate loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
    {
        SimpleSelectQuery query = new SimpleSelectQuery(ACLGroupPredicateDbMap.MAP);
        // Matches on the id property, which the map binds to the pk1 column.
        query.addWhere("id", id);
        return super.loadObject(query, con);
    }

    @Override
    public List<ACLGroupPredicate> loadByCriteriaId(Id id) throws KeyNotFoundException, PersistenceException
    {
        return loadByCriteriaId(id, null);
    }

    @Override
    public List<ACLGroupPredicate> loadByCriteriaId(Id id, Connection con) throws KeyNotFoundException, PersistenceException
    {
        SimpleSelectQuery query = new SimpleSelectQuery(ACLGroupPredicateDbMap.MAP);
        query.addWhere("CriteriaId", id);
        // Sorting on id keeps the list in the same order on every call, whatever order the
        // database returns rows in.
        query.addOrderBy("id");
        return super.loadList(query, con);
    }

    @Override
    public ACLGroupPredicate loadByCriteriaIdAndGroupId(Id critId, Id groupId) throws KeyNotFoundException, PersistenceException
    {
        return loadByCriteriaIdAndGroupId(critId, groupId, null);
    }

    @Override
    public ACLGroupPredicate loadByCriteriaIdAndGroupId(Id critId, Id groupId, Connection con) throws KeyNotFoundException,
            PersistenceException
    {
        SimpleSelectQuery query = new SimpleSelectQuery(ACLGroupPredicateDbMap.MAP);
        query.addWhere("CriteriaId", critId);
        // Both filters apply together and pick the predicate that links this criteria to this
        // group, so loadObject is used because at most one match is expected.
        query.addWhere("GroupId", groupId);
        return super.loadObject(query, con);
    }
}
