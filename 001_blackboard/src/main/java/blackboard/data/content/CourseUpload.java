package blackboard.data.content;

import blackboard.base.BbEnum;
import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import java.util.Calendar;

/**
 * A file a course member sent to or received from the instructor (digital drop box).
 */
public class CourseUpload extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( CourseUpload.class );

  /**
   * A new upload starts with status ADDED (Status.DEFAULT), unset Ids, and null title, comments
   * and date.
   */
  public CourseUpload()
  {
    _bbAttributes.setId( "CourseId", Id.UNSET_ID );
    _bbAttributes.setId( "CourseMembershipId", Id.UNSET_ID );
    _bbAttributes.setId( "FileId", Id.UNSET_ID );
    _bbAttributes.setString( "Title", null );
    _bbAttributes.setString( "Comments", null );
    _bbAttributes.setCalendar( "UploadDate", null );
    _bbAttributes.setBbEnum( "Status", Status.DEFAULT );
  }

  public Id getCourseId()
  {
    return _bbAttributes.getSafeId( "CourseId" );
  }

  public void setCourseId( Id value )
  {
    _bbAttributes.setId( "CourseId", value );
  }

  public Id getCourseMembershipId()
  {
    return _bbAttributes.getSafeId( "CourseMembershipId" );
  }

  public void setCourseMembershipId( Id value )
  {
    _bbAttributes.setId( "CourseMembershipId", value );
  }

  public Id getFileId()
  {
    return _bbAttributes.getSafeId( "FileId" );
  }

  /**
   * Changes only FileId. A File object that was already set is left in place and may no longer
   * match.
   */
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

  public String getComments()
  {
    return _bbAttributes.getSafeString( "Comments" );
  }

  public void setComments( String value )
  {
    _bbAttributes.setString( "Comments", value );
  }

  public Calendar getUploadDate()
  {
    return _bbAttributes.getCalendar( "UploadDate" );
  }

  public void setUploadDate( Calendar value )
  {
    _bbAttributes.setCalendar( "UploadDate", value );
  }

  public Status getStatus()
  {
    return (Status) _bbAttributes.getBbEnum( "Status" );
  }

  public void setStatus( Status value )
  {
    _bbAttributes.setBbEnum( "Status", value );
  }

  /**
   * Null until setFile stores a file. The constructor does not register one.
   */
  public UploadedFile getFile()
  {
    return (UploadedFile) _bbAttributes.getObject( "File" );
  }

  /**
   * Sets the uploaded file; its Id becomes the FileId.
   */
  public void setFile( UploadedFile file )
  {
    // Keeps FileId in step with the object. A null file clears FileId to Id.UNSET_ID.
    _bbAttributes.setObject( "File", file );
    // The Id is read from the file at call time. If the file's Id changes afterwards, call setFile
    // again so FileId follows.
    setFileId( ( file == null ) ? Id.UNSET_ID : file.getId() );
  }

  public static final class Status extends BbEnum
  {
    private Status( String enumFieldName )
    {
      super( enumFieldName );
    }

    public static final Status ADDED = new Status( "ADDED" );
    public static final Status SENT = new Status( "SENT" );
    public static final Status RECEIVED = new Status( "RECEIVED" );
    /**
     * ADDED is the status new uploads start with.
     */
    public static final Status DEFAULT = (Status) defineDefault( ADDED );

    public static Status[] getValues()
    {
      return (Status[]) getValues( Status.class );
    }
  }
}
