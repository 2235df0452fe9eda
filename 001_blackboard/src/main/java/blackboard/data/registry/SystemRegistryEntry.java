package blackboard.data.registry;

import blackboard.persist.DataType;

/**
 * SystemRegistryEntry is an extension class of RegistryEntry that attaches
 * additional data members onto a RegistryEntry entry.
 * <p>
 * A default constructor <strong>MUST</strong> be defined for each persistable
 * object class so that it can be instantiated during runtime.
 * </p>
 */
public class SystemRegistryEntry extends RegistryEntry
{
  private static final long serialVersionUID = -1032794632934285084L;

  /**
   * The DataType is the object that identifies the class associated with the
   * object. It is returned by the method getDataType.
   */
  public static final DataType DATA_TYPE = new DataType(SystemRegistryEntry.class);

  /**
   * Default constructor for a persistable object.
   */
  public SystemRegistryEntry()
  {
    this(null, null);
  }

  /*
   * This constructor builds the registry entry and sets the CanBeModified
   * property to true.
   */
  public SystemRegistryEntry(String strKey, String strValue)
  {
    super(strKey, strValue);

    // New system entries are editable by default; the no-argument constructor also runs this.
    _bbAttributes.setBoolean(SystemRegistryEntryDef.CAN_BE_MODIFIED, true);
    _bbAttributes.setString(SystemRegistryEntryDef.DESCRIPTION, null);
    _bbAttributes.setString(SystemRegistryEntryDef.LONG_VALUE, null);
  }

  /**
   * Returns whether this key can be modified
   * 
   * @return true if can be modified
   */
  public boolean getCanBeModified()
  {
    return _bbAttributes.getSafeBoolean(SystemRegistryEntryDef.CAN_BE_MODIFIED);
  }

  /**
   * Sets whether this key can be modified
   * 
   * @param bCanBeModified
   *          true if the key can be modified
   */
  public void setCanBeModified(boolean bCanBeModified)
  {
    _bbAttributes.setBoolean(SystemRegistryEntryDef.CAN_BE_MODIFIED, bCanBeModified);
  }

  /**
   * Returns description of this key
   * 
   * @return string description of the key
   */
  public String getDescription()
  {
    return _bbAttributes.getSafeString(SystemRegistryEntryDef.DESCRIPTION);
  }

  /**
   * Sets description of this key
   * 
   * @param strDescription
   *          string description of the key
   */
  public void setDescription(String strDescription)
  {
    _bbAttributes.setString(SystemRegistryEntryDef.DESCRIPTION, strDescription);
  }
  
  
  /**
   * Returns the long value, which is unsafe in the sense that attribute could
   * be null.
   * @return value that can be used in place of the value attribute
   */
  public String getLongValue()
  {
    // Unlike the other getters this is not the safe variant and returns null when no long value is
    // set.
    return _bbAttributes.getString(SystemRegistryEntryDef.LONG_VALUE);
  }

  /**
   * Sets a value that can be used in place of the PresistentValue attribute
   * @param longValue Unbounded-length value to store as the value for this system config key
   */
  public void setLongValue(String longValue)
  {
    // Value and long value are kept exclusive: setting one clears the other, so at most one holds
    // data.
    super.setValue(null);
    _bbAttributes.setString(SystemRegistryEntryDef.LONG_VALUE, longValue);
  }

  /**
   * Sets the value of the associated fixed length PersistentValue
   * 
   * @param strValue
   *            String value for our key.
   */
  @Override
  public void setValue(String strValue)
  {
    super.setValue(strValue);
    // Clears any long value so that a stale long value cannot outlive a new short value.
    _bbAttributes.setString(SystemRegistryEntryDef.LONG_VALUE, null);
  }

  /**
   * Fulfills BbObject's abstract method contract.
   */
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

}
