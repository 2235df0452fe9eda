package blackboard.data.registry;

import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * UserRegistryEntry
 *
 * A registry entry which pertains to a single user.
 * <p>
 * A default constructor <strong>MUST</strong> be defined for each persistable
 * object class so that it can be instantiated during runtime.
 * </p>
 */
public class UserRegistryEntry extends RegistryEntry
{
  private static final long serialVersionUID = -3589891939982583454L;

  /**
   * The DataType is the object that identifies the class associated with the
   * object. It is returned by the method getDataType.
   */
  public static final DataType DATA_TYPE = new DataType(UserRegistryEntry.class);

  /**
   * Default constructor for a persistable object.
   */
  public UserRegistryEntry()
  {
    this(null, null);
  }
  
  /**    
   * This constructor builds the registry entry and sets the isRequired
   * property to true.
   * @param strKey the user registry entry key
   * @param strValue the user registry entry value
   */
  public UserRegistryEntry(String strKey, String strValue)
  {
    super(strKey, strValue);
    
    // The user id starts unset; it must be set before persisting, as the util class does.
    _bbAttributes.setId(UserRegistryEntryDef.USER_ID, Id.UNSET_ID);
    _bbAttributes.setInteger(UserRegistryEntryDef.ROW_STATUS, 0);
    // Entries start required; per the Def notes, false marks a user override.
    _bbAttributes.setBoolean(UserRegistryEntryDef.IS_REQUIRED, true);
    _bbAttributes.setString(UserRegistryEntryDef.LONG_VALUE, null);
  }

  /**
   * Returns the parent user Id to which this registry entry pertains
   * 
   * @return Id to the parent user to which this object pertains
   */
  public Id getUserId()
  {
    return _bbAttributes.getSafeId(UserRegistryEntryDef.USER_ID);
  }

  /**
   * Sets the parent user id to which this object pertains.
   * 
   * @param iUserId
   *            user id
   */
  public void setUserId(Id iUserId)
  {
    _bbAttributes.setId(UserRegistryEntryDef.USER_ID, iUserId);
  }


  /**
   * Returns if this value is required or can be changed by the user
   * 
   * @return boolean if user can change the value
   */
  public boolean getIsRequired()
  {
    // Uses the plain getter, unlike the other safe getters in this class.
    return _bbAttributes.getBoolean(UserRegistryEntryDef.IS_REQUIRED);
  }

  /**
   * Sets if the value can be changed by the user
   * 
   * @param isRequired
   *          boolean if the value is required.
   */
  public void setIsRequired(boolean isRequired)
  {
    _bbAttributes.setBoolean(UserRegistryEntryDef.IS_REQUIRED, isRequired);
  }
  
  /**
   * Returns the long value
   * @return value that can be used in place of the value attribute
   */
  public String getLongValue()
  {
    return _bbAttributes.getString(UserRegistryEntryDef.LONG_VALUE);
  }

  /**
   * Sets a value that can be used in place of the PresistentValue attribute
   * @param longValue value to store as the value for this user registry key
   */
  public void setLongValue(String longValue)
  {
    _bbAttributes.setString(UserRegistryEntryDef.LONG_VALUE, longValue);
    // The short value is cleared so only the long value holds data.
    _bbAttributes.setString(UserRegistryEntryDef.VALUE, null);
  }
  
  /**
   * Sets the value of the associated fixed length PersistentValue
   * @param strValue value for your key.
   */
  @Override
  public void setValue(String strValue)
  {
    super.setValue(strValue);
    // Clearing the long value keeps a value written earlier from shadowing the new one.
    _bbAttributes.setString(UserRegistryEntryDef.LONG_VALUE, null);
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
