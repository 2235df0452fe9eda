package blackboard.platform.contentsystem.data.artifact;

/**
 * The kinds of course item whose text can be stored as artifacts.
 */
public enum ArtifactType
{
  ASSIGNMENT( "assignment" ), COURSE_CONTENT( "course_content" ), DISCUSSION_TOPIC( "discussion_topic" ),
  HTML( "html" ), GRADEBOOK( "gradebook" );

  private final String _name;

  private ArtifactType( String name )
  {
    _name = name;
  }

  /**
   * @return the identifier of the type used in pages and requests
   */
  public String getName()
  {
    return _name;
  }

  /**
   * @return the key of the type's label in the cs_content bundle
   */
  public String getResourceKey()
  {
    // For example, COURSE_CONTENT gives "artifact.type.course_content".
    return "artifact.type." + _name;
  }

  /**
   * @return the type with the identifier, or null
   */
  public static ArtifactType fromName( String name )
  {
    for ( ArtifactType type : values() )
    {
      // Matching ignores case. A null or unknown name matches nothing, so callers must handle the
      // null result.
      if ( type._name.equalsIgnoreCase( name ) )
      {
        return type;
      }
    }
    return null;
  }
}
