package blackboard.platform.contentsystem.data.artifact;

/**
 * The learning objects a page can discover artifacts for: one artifact type, or ALL, which lets the
 * user pick the type.
 */
public enum ArtifactLearningObjectType
{
  /**
   * ALL is the only type without an artifact type, so getArtifactType returns null only for it.
   */
  ALL( "all", null, "" ),
  ASSIGNMENT( "assignment", ArtifactType.ASSIGNMENT, "" ),
  COURSE_CONTENT( "course_content", ArtifactType.COURSE_CONTENT, "" ),
  DISCUSSION_TOPIC( "discussion_topic", ArtifactType.DISCUSSION_TOPIC, "" ),
  HTML( "html", ArtifactType.HTML, "" ),
  GRADEBOOK( "gradebook", ArtifactType.GRADEBOOK, "" );

  private final String _name;
  private final ArtifactType _artifactType;
  private final String _url;

  private ArtifactLearningObjectType( String name, ArtifactType artifactType, String url )
  {
    _name = name;
    _artifactType = artifactType;
    _url = url;
  }

  public String getName()
  {
    return _name;
  }

  /**
   * @return the identifier of the artifact type; null for ALL
   */
  public String getArtifactType()
  {
    return null == _artifactType ? null : _artifactType.getName();
  }

  /**
   * @return the page that adds a learning object of this type, empty when there is none
   */
  public String getUrl()
  {
    return _url;
  }

  /**
   * @return the type with the name; ALL for an unknown or empty name
   */
  public static ArtifactLearningObjectType fromName( String name )
  {
    // Names are unique, so the first match is the only match.
    for ( ArtifactLearningObjectType type : values() )
    {
      // Matching ignores case, so "Assignment" gives ASSIGNMENT. A null name matches nothing and
      // falls through to ALL, as does any unknown name.
      if ( type._name.equalsIgnoreCase( name ) )
      {
        return type;
      }
    }
    return ALL;
  }
}
