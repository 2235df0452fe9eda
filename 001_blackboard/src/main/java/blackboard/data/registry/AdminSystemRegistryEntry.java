package blackboard.data.registry;

import blackboard.persist.DataType;

/**
 * An entry of the system registry set by administrators.
 */
public class AdminSystemRegistryEntry extends RegistryEntry
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( AdminSystemRegistryEntry.class );

  public AdminSystemRegistryEntry()
  {
    // Key and value start null.
    this( null, null );
  }

  public AdminSystemRegistryEntry( String strKey, String strValue )
  {
    super( strKey, strValue );
    // Every new entry starts modifiable; only setCanBeModified(false) marks it otherwise.
    _bbAttributes.setBoolean( AdminSystemRegistryEntryDef.CAN_BE_MODIFIED, true );
  }

  public boolean getCanBeModified()
  {
    return _bbAttributes.getSafeBoolean( AdminSystemRegistryEntryDef.CAN_BE_MODIFIED ).booleanValue();
  }

  public void setCanBeModified( boolean canBeModified )
  {
    _bbAttributes.setBoolean( AdminSystemRegistryEntryDef.CAN_BE_MODIFIED, canBeModified );
  }
}
