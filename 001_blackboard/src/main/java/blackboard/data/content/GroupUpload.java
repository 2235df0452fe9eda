package blackboard.data.content;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import java.util.Calendar;

/**
 * A file uploaded to a group's file exchange.
 */
public class GroupUpload extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( GroupUpload.class );

  /**
   * All four Ids start unset, and Title and UploadDate start null. Unlike CourseUpload, there is
   * no File object and no status, only FileId.
   */
  public GroupUpload()
  {
    _bbAttributes.setId( "CourseId", Id.UNSET_ID );
    _bbAttributes.setId( "GroupId", Id.UNSET_ID );
    _bbAttributes.setId( "UserId", Id.UNSET_ID );
    _bbAttributes.setId( "FileId", Id.UNSET_ID );
    _bbAttributes.setString( "Title", null );
    _bbAttributes.setCalendar( "UploadDate", null );
  }

  public Id getCourseId()
  {
    return _bbAttributes.getSafeId( "CourseId" );
  }

  public void setCourseId( Id value )
  {
    _bbAttributes.setId( "CourseId", value );
  }

  public Id getGroupId()
  {
    return _bbAttributes.getSafeId( "GroupId" );
  }

  public void setGroupId( Id value )
  {
    _bbAttributes.setId( "GroupId", value );
  }

  public Id getUserId()
  {
    return _bbAttributes.getSafeId( "UserId" );
  }

  public void setUserId( Id value )
  {
    _bbAttributes.setId( "UserId", value );
  }

  public Id getFileId()
  {
    return _bbAttributes.getSafeId( "FileId" );
  }

  public void setFileId( Id value )
  {
    _bbAttributes.setId( "FileId", value );
  }

  public String getTitle()
  {
    return _bbAttributes.getSafeString( "Title" );
  }

  public void setTitle( String value )
  {
    _bbAttributes.setString( "Title", value );
  }

  /**
   * Null until set, because the constructor registers no upload date.
   */
  public Calendar getUploadDate()
  {
    return _bbAttributes.getCalendar( "UploadDate" );
  }

  public void setUploadDate( Calendar value )
  {
    _bbAttributes.setCalendar( "UploadDate", value );
  }

}
