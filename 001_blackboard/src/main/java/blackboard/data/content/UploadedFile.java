package blackboard.data.content;

import blackboard.persist.DataType;

/**
 * A file uploaded by a user, for example to the digital drop box.
 */
public class UploadedFile extends AbstractContentFile
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( UploadedFile.class );

  public UploadedFile()
  {
  }

  /**
   * The file name is the content name itself, so setFileName also changes what getName returns.
   */
  public String getFileName()
  {
    return getName();
  }

  public void setFileName( String fileName )
  {
    setName( fileName );
  }

  public boolean getRecycled()
  {
    return _bbAttributes.getSafeBoolean( "IsRecycled" ).booleanValue();
  }

  public void setRecycled( boolean recycled )
  {
    _bbAttributes.setBoolean( "IsRecycled", recycled );
  }
}
