package blackboard.platform.depend;

import java.util.List;
import java.util.Set;

/**
 * Artifacts in dependency order (an artifact comes before the artifacts it depends on), with the
 * problems found while ordering them.
 */
public interface DependencyList<E extends Artifact> extends List<E>
{
  /**
   * The kinds of problem a dependency can have.
   */
  public enum IssueType
  {
    /**
     * One type per Issue. An artifact gets a separate Issue for each problem of each dependency.
     */
    MissingArtifact, CorruptArtifact, MissingVersion, RequiresUpdate, RequiresDowngrade, DisabledArtifact
  }

  /**
   * A problem of one dependency of an artifact.
   */
  public static class Issue<T extends Artifact>
  {
    private final T _artifact;
    private final Dependency _dependency;
    private final IssueType _type;

    public Issue( T artifact, Dependency dependency, IssueType type )
    {
      _artifact = artifact;
      _dependency = dependency;
      _type = type;
    }

    public T getArtifact()
    {
      return _artifact;
    }

    public Dependency getDependency()
    {
      return _dependency;
    }

    public IssueType getType()
    {
      return _type;
    }

    /**
     * Equal when artifact, dependency and type all match, so a set keeps one issue per such
     * triple.
     */
    @Override
    public boolean equals( Object obj )
    {
      if ( !( obj instanceof Issue ) )
      {
        return false;
      }
      Issue<?> i = (Issue<?>) obj;
      return _artifact.equals( i._artifact ) && _dependency.equals( i._dependency ) && _type == i._type;
    }

    @Override
    public int hashCode()
    {
      // Uses the same three values as equals, so equal issues hash alike. E.g. hashes 1, 2 and 3
      // give (1*31+2)*31+3 = 1026. An enum's hash can differ between runs, so the result must not
      // be stored.
      return ( _artifact.hashCode() * 31 + _dependency.hashCode() ) * 31 + _type.hashCode();
    }

    @Override
    public String toString()
    {
      return _type + ": " + _artifact + " -> " + _dependency;
    }
  }

  /**
   * @return the problems of the artifact's dependencies; empty when there are none
   */
  Set<Issue<E>> getIssues( E artifact );

  /**
   * @return the artifacts after the given one, i.e. those it may depend on
   */
  DependencyList<E> subList( E artifact );

  /**
   * @param inbound true for the artifacts before the given one (those that may depend on it), false
   *          for those after it
   */
  DependencyList<E> subList( E artifact, boolean inbound );
}
