/*
 * Writes and deletes the group predicates of availability criteria, passing
 * ACLGroupPredicateDbMap.MAP to the inherited doPersist and to a DeleteProcedureQuery. Each
 * operation has a short overload that forwards a null Connection and a long one that takes the
 * caller's connection. init adds no work of its own and hands the persistence manager and version
 * straight to the base class.
 */
package blackboard.persist.content.avlrule.impl;

import blackboard.base.AppVersion;
import blackboard.data.ValidationException;
import blackboard.data.content.avlrule.ACLGroupPredicate;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.avlrule.ACLGroupPredicateDbPersister;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.platform.security.SecurityUtil;

import java.sql.Connection;

/**
 * The {@link blackboard.persist.content.avlrule.ACLGroupPredicateDbPersister} interface implementation.
 * 
 */
public class ACLGroupPredicateDbPersisterImpl extends NewBaseDbPersister<ACLGroupPredicate> implements ACLGroupPredicateDbPersister
{
    @Override
    public void init(BbPersistenceManager pm, AppVersion appVersion)
    {
        super.init(pm, appVersion);
    }

    @Override
    public void persist(ACLGroupPredicate target) throws ValidationException, PersistenceException
    {
        persist(target, null);
    }

    @Override
    public void persist(ACLGroupPredicate target, Connection con) throws ValidationException, PersistenceException
    {
        // The map tells the base persister which columns to write, so a new field on the predicate
        // is stored only once it is mapped there.
        super.doPersist(ACLGroupPredicateDbMap.MAP, target, con);
    }

    @Override
    public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
    {
        deleteById(id, null);
    }

    @Override
    public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
    {
        // The permission check comes before the delete query is built or run, ahead of any
        // database work.
        SecurityUtil.checkPermission(_deletePermission);

        DeleteProcedureQuery query = new DeleteProcedureQuery(ACLGroupPredicateDbMap.MAP);
        // The row to delete is chosen by the map's id property, the pk1 column.
        query.addParameter("id", id);
        super.runQuery(query, con);
    }
}
