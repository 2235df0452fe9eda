package blackboard.data.registry;

import blackboard.data.BbObject;

/**
 * Base of the registry entries: a key and its string value.
 */
public abstract class RegistryEntry extends BbObject
{
  private static final long serialVersionUID = 1L;

  /**
   * Unlike the two-argument form, registers neither KEY nor VALUE.
   */
  public RegistryEntry()
  {
  }

  public RegistryEntry( String strKey, String strValue )
  {
    _bbAttributes.setString( RegistryEntryDef.KEY, strKey );
    _bbAttributes.setString( RegistryEntryDef.VALUE, strValue );
  }

  public String getKey()
  {
    return _bbAttributes.getString( RegistryEntryDef.KEY );
  }

  public void setKey( String strKey )
  {
    _bbAttributes.setString( RegistryEntryDef.KEY, strKey );
  }

  /**
   * The value of the entry.
   */
  public String getValue()
  {
    // Subclasses that override getValue still reach the stored text through getRawValue.
    return getRawValue();
  }

  /**
   * The value exactly as stored, without any processing.
   */
  public String getRawValue()
  {
    return _bbAttributes.getString( RegistryEntryDef.VALUE );
  }

  /**
   * The value as kept in the value column of the registry record.
   */
  public String getPersistentValue()
  {
    // Reads the attribute directly, so overriding getValue or getRawValue does not change what
    // this returns.
    return _bbAttributes.getString( RegistryEntryDef.VALUE );
  }

  public void setValue( String strValue )
  {
    _bbAttributes.setString( RegistryEntryDef.VALUE, strValue );
  }
}
