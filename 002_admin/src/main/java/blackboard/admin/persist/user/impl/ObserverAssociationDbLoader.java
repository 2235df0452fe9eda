/*
 * Loads observer associations from the observer_user table through AdminObserverSelectQuery. It
 * returns either one record picked by both an observer batch uid and a user batch uid, or a list
 * matching the fields set on a template association.
 */
package blackboard.admin.persist.user.impl;

import blackboard.admin.data.user.ObserverAssociation;
import blackboard.admin.persist.impl.AdminNewBaseDbLoader;
import blackboard.admin.persist.user.ObserverAssociationLoader;
import blackboard.admin.persist.user.impl.mapping.ObserverAssociationLoaderDbMap;
import blackboard.base.BbList;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

public class ObserverAssociationDbLoader extends
    AdminNewBaseDbLoader<ObserverAssociation> implements
    ObserverAssociationLoader
{

  public ObserverAssociationDbLoader()
  {
    super();
  }

  public ObserverAssociation load(String observerBatchUid, String userBatchUid)
      throws KeyNotFoundException, PersistenceException
  {
    AdminObserverSelectQuery query = new AdminObserverSelectQuery(
        ObserverAssociationLoaderDbMap.MAP, "observer_user");
    // Both conditions are added to the same query, so a record must match the observer and the
    // user batch uid together.
    query.addWhere("ObserverBatchUid", observerBatchUid);
    query.addWhere("UserBatchUid", userBatchUid);
    // Declared to throw KeyNotFoundException when no row matches the pair.
    return loadObject(query, null);
  }

  public BbList<ObserverAssociation> load(ObserverAssociation template)
      throws PersistenceException
  {
    AdminObserverSelectQuery query = new AdminObserverSelectQuery(
        ObserverAssociationLoaderDbMap.MAP, "observer_user");
    // The query is initialised before the template's fields are turned into where conditions.
    initQuery(query);
    generateWhereClause(template, query);
    return loadList(query, null);
  }
}
