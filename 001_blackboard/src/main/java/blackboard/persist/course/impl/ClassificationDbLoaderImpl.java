package blackboard.persist.course.impl;

import blackboard.data.course.Classification;
import blackboard.data.course.ClassificationDef;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.ClassificationDbLoader;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;

import java.sql.Connection;
import java.util.List;

/**
 * Loads course classifications from classifications through ClassificationDbMap; a classification
 * loaded by id or batch uid comes with its parent.
 */
public class ClassificationDbLoaderImpl extends NewBaseDbLoader<Classification> implements ClassificationDbLoader
{
  @Override
  public Classification loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, null);
  }

  @Override
  public Classification loadById(Id id, Connection c) throws KeyNotFoundException, PersistenceException
  {
    // The parent is attached through loadById, which attaches that parent's own parent in turn.
    // The whole chain of ancestors is therefore loaded.
    return withParent(loadObject(queryBy("id", id), c), c);
  }

  @Override
  public Classification loadByBatchUid(String id) throws KeyNotFoundException, PersistenceException
  {
    return loadByBatchUid(id, null);
  }

  @Override
  public Classification loadByBatchUid(String id, Connection c) throws KeyNotFoundException, PersistenceException
  {
    // Looks up by batch uid, then attaches the parent as loadById does.
    return withParent(loadObject(queryBy(ClassificationDef.BATCH_UID, id), c), c);
  }

  @Override
  public List<Classification> loadAll() throws PersistenceException
  {
    return loadAll(null);
  }

  /**
   * Classifications from loadAll and loadParents come without their parent object set; only the
   * single loads call withParent.
   */
  @Override
  public List<Classification> loadAll(Connection c) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ClassificationDbMap.MAP);
    query.addOrderBy(ClassificationDef.TITLE);
    return loadList(query, c);
  }

  /** @return the classifications without a parent. */
  @Override
  public List<Classification> loadParents() throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ClassificationDbMap.MAP);
    // A classification with a null parent id is a top-level one.
    query.addNullWhere(ClassificationDef.PARENT_ID);
    query.addOrderBy(ClassificationDef.TITLE);
    // Always uses a null connection; there is no overload that takes one.
    return loadList(query, null);
  }

  private Classification withParent(Classification classification, Connection c) throws PersistenceException
  {
    // An invalid parent id leaves the parent unset. If the parent row is missing, loadById throws
    // KeyNotFoundException.
    if (Id.isValid(classification.getParentId()))
    {
      classification.setParent(loadById(classification.getParentId(), c));
    }
    return classification;
  }

  private static SimpleSelectQuery queryBy(String property, Object value)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ClassificationDbMap.MAP);
    query.addWhere(property, value);
    return query;
  }
}
