package blackboard.data.registry;

import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * A registry entry of a content file.
 */
public class FileRegistryEntry extends RegistryEntry
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( FileRegistryEntry.class );

  public FileRegistryEntry()
  {
    this( null, null );
  }

  public FileRegistryEntry( String strKey, String strValue )
  {
    super( strKey, strValue );
    // The file id starts as Id.UNSET_ID rather than null until setFileId is called.
    _bbAttributes.setId( FileRegistryEntryDef.FILE_ID, Id.UNSET_ID );
  }

  public Id getFileId()
  {
    return _bbAttributes.getSafeId( FileRegistryEntryDef.FILE_ID );
  }

  public void setFileId( Id fileId )
  {
    _bbAttributes.setId( FileRegistryEntryDef.FILE_ID, fileId );
  }
}
