package blackboard.data.gradebook.impl;

import blackboard.base.BbEnum;
import blackboard.data.content.AbstractContentFile;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * A file belonging to an attempt: submitted by the student, or added by the instructor as
 * feedback comments or private notes.
 */
public class AttemptFile extends AbstractContentFile
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( AttemptFile.class );

  public AttemptFile()
  {
    _bbAttributes.setId( "AttemptId", Id.UNSET_ID );
    // A new file counts as a student submission until its type is set.
    _bbAttributes.setBbEnum( "FileType", FileType.DEFAULT );
  }

  public Id getAttemptId()
  {
    return _bbAttributes.getSafeId( "AttemptId" );
  }

  public void setAttemptId( Id value )
  {
    _bbAttributes.setId( "AttemptId", value );
  }

  public FileType getFileType()
  {
    return (FileType) _bbAttributes.getBbEnum( "FileType" );
  }

  public void setFileType( FileType value )
  {
    _bbAttributes.setBbEnum( "FileType", value );
  }


  public static final class FileType extends BbEnum
  {
    /**
     * The constructor is private, so the constants below are the only values.
     */
    private FileType( String enumFieldName )
    {
      super( enumFieldName );
    }

    public static final FileType STUDENT = new FileType( "STUDENT" );
    public static final FileType INSTRUCTOR_COMMENTS = new FileType( "INSTRUCTOR_COMMENTS" );
    public static final FileType INSTRUCTOR_NOTES = new FileType( "INSTRUCTOR_NOTES" );
    /**
     * STUDENT is declared the default value.
     */
    public static final FileType DEFAULT = (FileType) defineDefault( STUDENT );

    public static FileType[] getValues()
    {
      return (FileType[]) getValues( FileType.class );
    }

    public static FileType fromExternalString( String externalString )
    {
      // The cast needs the lookup to be scoped to FileType.class.
      return (FileType) fromExternalString( externalString, FileType.class );
    }
  }
}
