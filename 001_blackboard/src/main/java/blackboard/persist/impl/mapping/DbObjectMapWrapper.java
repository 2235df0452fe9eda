package blackboard.persist.impl.mapping;

import blackboard.db.BbDatabase;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DbMarshaller;
import blackboard.persist.impl.DbUnmarshaller;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * An object map that passes every call on to another map; subclasses change selected behaviour.
 */
public class DbObjectMapWrapper implements DbObjectMap
{
  /**
   * Not final so clone() can give each copy its own delegate.
   */
  private DbObjectMap _delegate;

  public DbObjectMapWrapper(DbObjectMap delegate)
  {
    _delegate = delegate;
  }

  public DbObjectMap getDelegate()
  {
    return _delegate;
  }

  public String getTableName()
  {
    return _delegate.getTableName();
  }

  public String getAliasTableName()
  {
    return _delegate.getAliasTableName();
  }

  public Object newObjectInstance(ResultSet rst, String strTableAlias) throws PersistenceException, SQLException
  {
    return _delegate.newObjectInstance(rst, strTableAlias);
  }

  public void addMapping(Mapping mapping)
  {
    // Changes go to the delegate and are seen by every holder of that delegate.
    _delegate.addMapping(mapping);
  }

  public void removeMapping(String strName)
  {
    _delegate.removeMapping(strName);
  }

  public Mapping getMapping(String strName)
  {
    return _delegate.getMapping(strName);
  }

  public List<Mapping> getMappingList()
  {
    return _delegate.getMappingList();
  }

  public Mapping getPrimaryKeyMapping()
  {
    return _delegate.getPrimaryKeyMapping();
  }

  public String getPrimaryKeySequenceName()
  {
    return _delegate.getPrimaryKeySequenceName();
  }

  public void addUnmarshallingPostProcessing(UnmarshallingPostProcessing upp)
  {
    _delegate.addUnmarshallingPostProcessing(upp);
  }

  public List<UnmarshallingPostProcessing> getUnmarshallingPostProcessing()
  {
    return _delegate.getUnmarshallingPostProcessing();
  }

  public boolean hasLobs()
  {
    return _delegate.hasLobs();
  }

  public DbMarshaller getMarshaller()
  {
    return _delegate.getMarshaller();
  }

  public DbUnmarshaller getUnmarshaller()
  {
    return _delegate.getUnmarshaller();
  }

  public DbUnmarshaller getUnmarshaller(String strTableAlias)
  {
    return _delegate.getUnmarshaller(strTableAlias);
  }

  public Object getTargetValue(Object target, String mappingName) throws PersistenceException
  {
    return _delegate.getTargetValue(target, mappingName);
  }

  public void setTargetValue(Object target, String mappingName, Object value) throws PersistenceException
  {
    _delegate.setTargetValue(target, mappingName, value);
  }

  public String getSelectColumnListSql(String strTableAlias)
  {
    // Built from this object's getMappingList(), so a subclass that overrides it also changes the
    // select list.
    return MappingUtils.getSelectColumnListSql(getMappingList(), strTableAlias);
  }

  public String getSelectColumnListSql(String strTableAlias, BbDatabase database)
  {
    return MappingUtils.getSelectColumnListSql(getMappingList(), strTableAlias, database);
  }

  public void appendMap(DbObjectMap other)
  {
    // The other map's mappings are added to the delegate.
    _delegate.appendMap(other);
  }

  @Override
  public Object clone()
  {
    try
    {
      DbObjectMapWrapper copy = (DbObjectMapWrapper) super.clone();
      // super.clone() alone would share the delegate, so adding a mapping to the copy would change
      // the original.
      copy._delegate = (DbObjectMap) _delegate.clone();
      return copy;
    }
    catch (CloneNotSupportedException e)
    {
      // Cannot happen, since DbObjectMap extends Cloneable.
      throw new IllegalStateException(e);
    }
  }
}
