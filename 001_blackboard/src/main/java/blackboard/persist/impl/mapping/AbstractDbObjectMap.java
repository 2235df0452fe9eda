package blackboard.persist.impl.mapping;

import blackboard.db.BbDatabase;

/**
 * Behaviour shared by the object maps: cloning, the default sequence name and the select list.
 */
public abstract class AbstractDbObjectMap implements DbObjectMap
{
  /** Suffix of the default primary key sequence name. */
  public static final String SEQUENCE_SUFFIX = "_seq";

  protected AbstractDbObjectMap()
  {
  }

  /** @return by default the table name followed by "_seq". */
  public String getPrimaryKeySequenceName()
  {
    // For example, table "users" gives "users_seq".
    return getTableName() + SEQUENCE_SUFFIX;
  }

  public String getSelectColumnListSql(String strTableAlias)
  {
    return MappingUtils.getSelectColumnListSql(getMappingList(), strTableAlias);
  }

  public String getSelectColumnListSql(String strTableAlias, BbDatabase database)
  {
    return MappingUtils.getSelectColumnListSql(getMappingList(), strTableAlias, database);
  }

  public void appendMap(DbObjectMap other)
  {
    for (Mapping m : other.getMappingList())
    {
      // Each mapping is cloned, so setName or setPhysicalName on this map's copy leaves the other
      // map unchanged.
      addMapping((Mapping) m.clone());
    }
  }

  @Override
  public Object clone()
  {
    try
    {
      // A field-by-field copy. Failure only occurs if the class is not Cloneable and is rethrown
      // unchecked.
      return super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + getTableName() + "]";
  }
}
