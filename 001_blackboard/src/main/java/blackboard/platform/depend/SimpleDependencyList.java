package blackboard.platform.depend;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A modifiable {@link DependencyList}.
 */
public class SimpleDependencyList<E extends Artifact> extends ArrayList<E> implements DependencyList<E>
{
  private static final long serialVersionUID = 1L;

  /**
   * Issues are kept in a list, so the same issue can be added twice; getIssues folds duplicates
   * into a set.
   */
  private final List<Issue<E>> _issues = new ArrayList<Issue<E>>();

  /**
   * @return the key of an artifact: group and artifact id joined by ':'
   */
  public static String getId( String group, String artifactId )
  {
    return group + ":" + artifactId;
  }

  public void addIssue( Issue<E> issue )
  {
    _issues.add( issue );
  }

  @Override
  public Set<Issue<E>> getIssues( E artifact )
  {
    Set<Issue<E>> result = new HashSet<Issue<E>>();
    for ( Issue<E> issue : _issues )
    {
      if ( issue.getArtifact().equals( artifact ) )
      {
        result.add( issue );
      }
    }
    return result;
  }

  @Override
  public DependencyList<E> subList( E artifact )
  {
    return subList( artifact, false );
  }

  @Override
  public DependencyList<E> subList( E artifact, boolean inbound )
  {
    SimpleDependencyList<E> result = new SimpleDependencyList<E>();
    // indexOf compares with equals and finds the first occurrence. An absent artifact gives an
    // empty list with no issues.
    int index = indexOf( artifact );
    if ( index < 0 )
    {
      return result;
    }
    // These are ArrayList's index views, copied by addAll. The artifact itself is in neither part.
    result.addAll( inbound ? subList( 0, index ) : subList( index + 1, size() ) );
    for ( E e : result )
    {
      // Only the issues of the copied artifacts are carried over.
      result._issues.addAll( getIssues( e ) );
    }
    return result;
  }
}
