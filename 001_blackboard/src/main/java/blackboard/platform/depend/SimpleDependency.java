package blackboard.platform.depend;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * A {@link Dependency} holding its values.
 */
public class SimpleDependency implements Dependency
{
  private final String _group;
  private final String _artifactId;
  private final Version _minimumVersion;
  private final Version _maximumVersion;
  private final boolean _optional;

  /**
   * Either version may be null for an open bound; no value is checked.
   */
  public SimpleDependency( String group, String artifactId, Version minimumVersion, Version maximumVersion,
                           boolean optional )
  {
    _group = group;
    _artifactId = artifactId;
    _minimumVersion = minimumVersion;
    _maximumVersion = maximumVersion;
    _optional = optional;
  }

  public String getGroup()
  {
    return _group;
  }

  public String getArtifactId()
  {
    return _artifactId;
  }

  public Version getMinimumVersion()
  {
    return _minimumVersion;
  }

  public Version getMaximumVersion()
  {
    return _maximumVersion;
  }

  public boolean isOptional()
  {
    return _optional;
  }

  /**
   * Only another SimpleDependency can be equal, even if another Dependency has the same values.
   * The optional flag counts toward equality.
   */
  @Override
  public boolean equals( Object obj )
  {
    if ( !( obj instanceof SimpleDependency ) )
    {
      return false;
    }
    SimpleDependency d = (SimpleDependency) obj;
    return new EqualsBuilder().append( _group, d._group ).append( _artifactId, d._artifactId )
        .append( _minimumVersion, d._minimumVersion ).append( _maximumVersion, d._maximumVersion )
        .append( _optional, d._optional ).isEquals();
  }

  @Override
  public int hashCode()
  {
    // Uses the same five fields as equals, so equal dependencies hash alike.
    return new HashCodeBuilder().append( _group ).append( _artifactId ).append( _minimumVersion )
        .append( _maximumVersion ).append( _optional ).toHashCode();
  }

  @Override
  public String toString()
  {
    // E.g. group g, artifact a, no versions, optional gives "g:a [null, null] optional".
    return SimpleDependencyList.getId( _group, _artifactId ) + " [" + _minimumVersion + ", " + _maximumVersion + "]" +
           ( _optional ? " optional" : "" );
  }
}
