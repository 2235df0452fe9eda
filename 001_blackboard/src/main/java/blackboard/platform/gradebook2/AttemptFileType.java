package blackboard.platform.gradebook2;

import blackboard.persist.impl.mapping.EnumValueMapping;

/**
 * Kinds of files kept with an attempt; each kind lives in its own folder under the attempt folder,
 * sharing the folder tree with the attempt file types of the older gradebook.
 */
@EnumValueMapping(values = { "S", "C", "N" })
public enum AttemptFileType
{
  // The stored codes in the annotation pair with these constants in the same order. The folder
  // name is a separate lower-case value, so a new kind needs both.
  STUDENT( "s" ), INSTRUCTOR_COMMENTS( "c" ), INSTRUCTOR_NOTES( "n" );

  private final String _folderName;

  private AttemptFileType( String folderName )
  {
    _folderName = folderName;
  }

  public String getFolderName()
  {
    return _folderName;
  }
}
