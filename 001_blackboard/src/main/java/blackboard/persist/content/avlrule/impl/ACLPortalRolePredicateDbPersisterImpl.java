/*
 * Writes and deletes the portal role predicates of availability criteria, giving
 * ACLPortalRolePredicateDbMap.MAP to the inherited doPersist and to a DeleteProcedureQuery. Each
 * operation has a short overload that forwards a null Connection and a long one that takes the
 * caller's connection. init does nothing beyond passing the persistence manager and version to the
 * base class.
 */
package blackboard.persist.content.avlrule.impl;

import blackboard.base.AppVersion;
import blackboard.data.ValidationException;
import blackboard.data.content.avlrule.ACLPortalRolePredicate;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.avlrule.ACLPortalRolePredicateDbPersister;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.platform.security.SecurityUtil;

import java.sql.Connection;

/**
 * The {@link ACLPortalRolePredicateDbPersister} interface implementation.
 * 
 */
public class ACLPortalRolePredicateDbPersisterImpl extends NewBaseDbPersister<ACLPortalRolePredicate> implements
        ACLPortalRolePredicateDbPersister
{
    @Override
    public void init(BbPersistenceManager pm, AppVersion appVersion)
    {
        super.init(pm, appVersion);
    }

    @Override
    public void persist(ACLPortalRolePredicate target) throws ValidationException, PersistenceException
    {
        persist(target, null);
    }

    @Override
    public void persist(ACLPortalRolePredicate target, Connection con) throws ValidationException, PersistenceException
    {
        // The base persister writes only the columns listed in the map, so a new field on the
        // predicate is stored once it is mapped there.
        super.doPersist(ACLPortalRolePredicateDbMap.MAP, target, con);
    }

    @Override
    public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
    {
        deleteById(id, null);
    }

    @Override
    public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
    {
        // The permission check runs first, so no delete query is built or run before it.
        SecurityUtil.checkPermission(_deletePermission);

        DeleteProcedureQuery query = new DeleteProcedureQuery(ACLPortalRolePredicateDbMap.MAP);
        // The row to delete is chosen by the map's id property, the pk1 column.
        query.addParameter("id", id);
        super.runQuery(query, con);
    }
}
