/*
 * Reads the portal role predicates of availability criteria, building every query from
 * ACLPortalRolePredicateDbMap.MAP and passing it to the inherited loadObject for single results or
 * loadList for lists. Each lookup has a short overload that forwards a null Connection and a long
 * one that runs on a connection the caller supplies. The property names used in the where and
 * order clauses must match those registered in the map.
 */
package blackboard.persist.content.avlrule.impl;

import blackboard.data.content.avlrule.ACLPortalRolePredicate;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.avlrule.ACLPortalRolePredicateDbLoader;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;

import java.sql.Connection;
import java.util.List;

/**
 * The {@link ACLPortalRolePredicateDbLoader} interface implementation.
 * 
 */
public class ACLPortalRolePredicateDbLoaderImpl extends NewBaseDbLoader<ACLPortalRolePredicate> implements
        ACLPortalRolePredicateDbLoader
{
    @Override
    public ACLPortalRolePredicate loadById(Id id) throws KeyNotFoundException, PersistenceException
    {
        return loadById(id, null);
    }

    @Override
    public ACLPortalRolePredicate loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
    {
        SimpleSelectQuery query = new SimpleSelectQuery(ACLPortalRolePredicateDbMap.MAP);
        // Matches on the id property, which the map binds to the pk1 column.
        query.addWhere("id", id);
        return super.loadObject(query, con);
    }

    @Override
    public List<ACLPortalRolePredicate> loadByCriteriaId(Id id) throws KeyNotFoundException, PersistenceException
    {
        return loadByCriteriaId(id, null);
    }

    @Override
    public List<ACLPortalRolePredicate> loadByCriteriaId(Id id, Connection con) throws KeyNotFoundException, PersistenceException
    {
        SimpleSelectQuery query = new SimpleSelectQuery(ACLPortalRolePredicateDbMap.MAP);
        query.addWhere("CriteriaId", id);
        // Ordering by id keeps the returned list in a fixed order across calls instead of the
        // database's row order.
        query.addOrderBy("id");
        return super.loadList(query, con);
    }

    @Override
    public ACLPortalRolePredicate loadByCriteriaIdAndPortalRoleId(Id critId, Id portalRoleId) throws KeyNotFoundException,
            PersistenceException
    {
        return loadByCriteriaIdAndPortalRoleId(critId, portalRoleId, null);
    }

    @Override
    public ACLPortalRolePredicate loadByCriteriaIdAndPortalRoleId(Id critId, Id portalRoleId, Connection con)
            throws KeyNotFoundException, PersistenceException
    {
        SimpleSelectQuery query = new SimpleSelectQuery(ACLPortalRolePredicateDbMap.MAP);
        query.addWhere("CriteriaId", critId);
        // Both conditions apply together, selecting the predicate that ties this criteria to this
        // portal role, so loadObject is used because at most one match is expected.
        query.addWhere("PortalRoleId", portalRoleId);
        return super.loadObject(query, con);
    }
}
