package blackboard.persist.impl;

import blackboard.base.AppVersion;
import blackboard.data.BbObject;
import blackboard.data.Positionable;
import blackboard.data.Validatable;
import blackboard.data.ValidationException;
import blackboard.db.BbDatabase;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.PersistPermission;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.platform.security.SecurityUtil;

import java.sql.Connection;
import java.util.List;

/**
 * Base of database persisters: stores objects through their object map, inserting those whose
 * key is not yet valid in the container and updating the others.
 *
 * @param <T> the type of object stored
 */
public class NewBaseDbPersister<T> implements Persister
{
  protected BbPersistenceManager _pm = null;
  protected AppVersion _appVersion = null;
  /** Permission needed to store objects (set by {@link #initPermissions(String)}). */
  protected PersistPermission _persistPermission = null;
  /** Permission needed to delete objects (set by {@link #initPermissions(String)}). */
  protected PersistPermission _deletePermission = null;
  /** Whether doPersist checks the persist permission itself before storing. */
  private final boolean _bCheckPermission;
  /** Whether new rows are added through an insert procedure query rather than a plain insert. */
  private boolean _bUseInsertProcedure = true;
  protected BbDatabase _bbDatabase = null;

  public NewBaseDbPersister()
  {
    // By default doPersist does no permission check.
    this(false);
  }

  /**
   * @param bCheckPermission true to have doPersist check the persist permission (set by
   *          {@link #initPermissions(String)}) before storing; subclasses passing false check it
   *          themselves where needed
   */
  public NewBaseDbPersister(boolean bCheckPermission)
  {
    _bCheckPermission = bCheckPermission;
  }

  public void init(BbPersistenceManager pm, AppVersion appVersion)
  {
    _pm = pm;
    _appVersion = appVersion;
    _bbDatabase = pm.getContainer().getBbDatabase();
  }

  protected void setUseInsertProcedure(boolean bUseInsertProcedure)
  {
    _bUseInsertProcedure = bUseInsertProcedure;
  }

  /** Prepares a query to be run directly on this persister's database. */
  protected void initQuery(Query query)
  {
    query.init(_bbDatabase, _pm.getContainer());
  }

  public AppVersion getAppVersion()
  {
    return _appVersion;
  }

  /** Sets up the permissions for storing and deleting objects of the named kind. */
  protected void initPermissions(String name)
  {
    _persistPermission = new PersistPermission(name, "persist");
    _deletePermission = new PersistPermission(name, "delete");
  }

  protected BbPersistenceManager getPersistenceManager()
  {
    return _pm;
  }

  protected void runQuery(Query query, Connection con) throws PersistenceException
  {
    _pm.runDbQuery(query, con);
  }

  /**
   * Validates the object (if it can be) and inserts or updates it.
   */
  protected void doPersist(DbObjectMap map, T target, Connection con) throws ValidationException, PersistenceException
  {
    // Checked only when enabled and initPermissions has set the permission; otherwise nothing is
    // checked here.
    if (_bCheckPermission && _persistPermission != null)
    {
      SecurityUtil.checkPermission(_persistPermission);
    }
    // Validation runs before any query, so an invalid object writes nothing.
    if (target instanceof Validatable)
    {
      ((Validatable) target).validate();
    }
    Mapping pk = map.getPrimaryKeyMapping();
    // A map without a primary key mapping always leads to an insert.
    Object key = (pk == null) ? null : map.getTargetValue(target, pk.getName());
    // Only an Id the container accepts as valid means an existing row; an unset id or a non-Id key
    // is inserted.
    if (key instanceof Id && _pm.getContainer().isValidId((Id) key))
    {
      runQuery(new UpdateQuery(map, target), con);
    }
    else
    {
      doInsert(map, target, con);
    }
  }

  /** Inserts the object as a new row, assigning its key. */
  protected void doInsert(DbObjectMap map, T target, Connection con) throws PersistenceException
  {
    runQuery(_bUseInsertProcedure ? new InsertProcedureQuery(map, target) : new InsertQuery(map, target), con);
  }

  /**
   * Moves the object to the position (from 1) among its siblings, given in their present order (the
   * object among them or not), numbers them all from 1 and stores each one's position.
   *
   * @param positionProperty the property of the map holding the position
   */
  protected <P extends BbObject & Positionable> void moveToPosition(List<P> siblings, P moved, int position,
      DbObjectMap map, String positionProperty, Connection con) throws PersistenceException
  {
    // Matched by id, not identity, so moved may be another instance of the same row; with no match
    // nothing is removed.
    for (int i = 0; i < siblings.size(); i++)
    {
      if (siblings.get(i).getId().equals(moved.getId()))
      {
        siblings.remove(i);
        break;
      }
    }
    // The position is clamped to the list: 0 or less puts it first, past the end puts it last.
    // With 3 other siblings and position 10, it goes to index 3 and is numbered 4.
    siblings.add(Math.max(0, Math.min(position - 1, siblings.size())), moved);
    FilteredDbObjectMap positionMap = new FilteredDbObjectMap(map, positionProperty);
    for (int i = 0; i < siblings.size(); i++)
    {
      // The caller's list is changed in place, and every sibling is renumbered and saved, closing
      // gaps and duplicates.
      siblings.get(i).setPosition(i + 1);
      runQuery(new UpdateQuery(positionMap, siblings.get(i)), con);
    }
  }
}
