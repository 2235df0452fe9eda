package blackboard.platform.gradebook2;

import blackboard.data.content.AbstractContentFile;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * A file attached to a group attempt, such as a submitted file or a grader's feedback file.
 */
public class GroupAttemptFile extends AbstractContentFile
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( GroupAttemptFile.class );

  private AttemptFileType _fileType;

  public GroupAttemptFile()
  {
    // Starts with Id.UNSET_ID so a new file carries a defined group attempt id until
    // setGroupAttemptId is called.
    _bbAttributes.setId( "GroupAttemptId", Id.UNSET_ID );
  }

  public Id getGroupAttemptId()
  {
    // Same attribute key as the constructor and the setter use.
    return _bbAttributes.getSafeId( "GroupAttemptId" );
  }

  public void setGroupAttemptId( Id value )
  {
    _bbAttributes.setId( "GroupAttemptId", value );
  }

  public AttemptFileType getFileType()
  {
    return _fileType;
  }

  public void setFileType( AttemptFileType fileType )
  {
    _fileType = fileType;
  }
}
