package blackboard.persist.impl.mapping;

import blackboard.xml.XmlUtil;

import org.w3c.dom.Element;

/**
 * Common state of mappings: the logical name, how the value is used on insert and update, and
 * whether it is (part of) the primary key.
 */
public abstract class AbstractMapping implements Mapping
{
  private String _strName;
  private String _strPhysicalName;
  private Use _eInsertUse;
  private Use _eUpdateUse;
  /**
   * Database use starts as INPUT. Insert and update use always come from the constructor.
   */
  private Use _eDatabaseUse = Use.INPUT;
  private boolean _bPrimaryKey;

  public AbstractMapping(String strName, Use eInsertUse, Use eUpdateUse, boolean bPrimaryKey)
  {
    _strName = strName;
    _eInsertUse = eInsertUse;
    _eUpdateUse = eUpdateUse;
    _bPrimaryKey = bPrimaryKey;
  }

  public String getName()
  {
    return _strName;
  }

  public void setName(String strName)
  {
    _strName = strName;
  }

  /** @return the name of the object property (field) the value is stored in; the name by default. */
  public String getPhysicalName()
  {
    // Falls back to the logical name, and setting null restores that fallback.
    return _strPhysicalName == null ? _strName : _strPhysicalName;
  }

  public void setPhysicalName(String strPhysicalName)
  {
    _strPhysicalName = strPhysicalName;
  }

  public boolean isDynamic()
  {
    return false;
  }

  public Prefix getPrefix()
  {
    return Prefix.DEFAULT;
  }

  public Use getInsertUse()
  {
    return _eInsertUse;
  }

  public Use getUpdateUse()
  {
    return _eUpdateUse;
  }

  public Use getDatabaseUse()
  {
    return _eDatabaseUse;
  }

  public void setDatabaseUse(Use eDatabaseUse)
  {
    _eDatabaseUse = eDatabaseUse;
  }

  public boolean getIsPrimaryKey()
  {
    return _bPrimaryKey;
  }

  @Override
  public Object clone()
  {
    try
    {
      // A field-by-field copy, so setName or setPhysicalName on the clone leaves the original
      // unchanged.
      return super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      throw new IllegalStateException(e);
    }
  }

  /**
   * @return the name under which the column is read from a result set: the column alias
   *         "alias__column" when a table alias is given, the bare column name otherwise.
   */
  protected String buildColumnName(String strTableAlias, String strColumnName)
  {
    // For example, alias "u" and column "pk1" give the name the select list uses for that column.
    return MappingUtils.buildColumnAlias(strTableAlias, strColumnName);
  }

  /**
   * @return the child element holding this mapping's value (named after the mapping), or the
   *         element itself when it already is that element.
   */
  protected Element getRootElement(Element parent)
  {
    // A null parent gives null. An element already named after the mapping is returned as it is.
    if (parent == null || getName().equals(parent.getNodeName()))
    {
      return parent;
    }
    // Only the first child with that name is used. The result is null if there is none.
    return XmlUtil.getFirstNamedElement(parent, getName());
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _strName + "]";
  }
}
