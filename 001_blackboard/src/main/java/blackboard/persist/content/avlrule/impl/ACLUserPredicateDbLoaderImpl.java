/*
 * Reads the user predicates of availability criteria, building each query from
 * ACLUserPredicateDbMap.MAP and handing it to the inherited loadObject or loadList. Every lookup
 * has a short overload that forwards a null Connection and a long one that runs on a connection
 * the caller already holds. The property names in the where and order clauses must match the ones
 * registered in the map, or these queries break.
 */
package blackboard.persist.content.avlrule.impl;

import blackboard.data.content.avlrule.ACLUserPredicate;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.avlrule.ACLUserPredicateDbLoader;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;

import java.sql.Connection;
import java.util.List;

/**
 * The {@link blackboard.persist.content.avlrule.ACLUserPredicateDbLoader} interface implementation.
 * 
 */
public class ACLUserPredicateDbLoaderImpl extends NewBaseDbLoader<ACLUserPredicate> implements ACLUserPredicateDbLoader
{
    @Override
    public ACLUserPredicate loadById(Id id) throws KeyNotFoundException, PersistenceException
    {
        return loadById(id, null);
    }

    @Override
    public ACLUserPredicate loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
    {
        SimpleSelectQuery query = new SimpleSelectQuery(ACLUserPredicateDbMap.MAP);
        // Matches on the id property, which the map binds to the pk1 column.
        query.addWhere("id", id);
        return super.loadObject(query, con);
    }

    @Override
    public List<ACLUserPredicate> loadByCriteriaId(Id id) throws KeyNotFoundException, PersistenceException
    {
        return loadByCriteriaId(id, null);
    }

    @Override
    public List<ACLUserPredicate> loadByCriteriaId(Id id, Connection con) throws KeyNotFoundException, PersistenceException
    {
        SimpleSelectQuery query = new SimpleSelectQuery(ACLUserPredicateDbMap.MAP);
        query.addWhere("CriteriaId", id);
        // Sorting on id keeps the list in the same order on every call, whatever order the
        // database returns rows in.
        query.addOrderBy("id");
        return super.loadList(query, con);
    }

    @Override
    public ACLUserPredicate loadByCriteriaIdAndUserId(Id critId, Id userId) throws KeyNotFoundException, PersistenceException
    {
        return loadByCriteriaIdAndUserId(critId, userId, null);
    }

    @Override
    public ACLUserPredicate loadByCriteriaIdAndUserId(Id critId, Id userId, Connection con) throws KeyNotFoundException,
            PersistenceException
    {
        SimpleSelectQuery query = new SimpleSelectQuery(ACLUserPredicateDbMap.MAP);
        query.addWhere("CriteriaId", critId);
        // Both filters apply together and pick the predicate linking this criteria to this user,
        // so loadObject is used because at most one match is expected.
        query.addWhere("UserId", userId);
        return super.loadObject(query, con);
    }
}
