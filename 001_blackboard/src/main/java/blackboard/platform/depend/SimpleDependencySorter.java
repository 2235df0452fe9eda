package blackboard.platform.depend;

import blackboard.platform.log.LogServiceFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * A very simple dependency sorter that uses a variant of Kahn's algorithm for topologocal
 * sorting.
 * <p>
 * Version mismatches and missing, corrupt or disabled dependencies are only reported as
 * issues on the resulting list; this class merely guarantees install/uninstall order
 * for Artifacts.
 * 
 * @param <T> The type of artifact to be sorted.
 */
public class SimpleDependencySorter<T extends Artifact> implements DependencySorter<T>
{
  /**
   * A directed edge from an artifact to one of its dependencies. Every edge still
   * present after the sort indicates a cycle.
   */
  private class Edge
  {
    /**
     * Artifact and dependency together form the identity, so two artifacts depending on the same
     * target give distinct edges.
     */
    public T _artifact;
    public Dependency _dependency;
    
    @Override
    public boolean equals(Object obj)
    {
      if(obj == this)
      {
        return true;
      }      
      else if(obj instanceof SimpleDependencySorter.Edge)
      {
        Edge e = (Edge)obj;
        return e._dependency.equals(_dependency) &&
          e._artifact.equals(_artifact);
      }
      else
      {
        return false;
      }
    }

    @Override
    public int hashCode()
    {
      HashCodeBuilder builder = new HashCodeBuilder();
      builder.append(_dependency);
      builder.append(_artifact);
      return builder.toHashCode();
    }

    @Override
    public String toString()
    {
      StringBuilder builder = new StringBuilder();
      builder.append("Edge [");
      if(null != _artifact) 
      {
        builder.append("_artifact=");
        builder.append(_artifact);
        builder.append(", ");
      }
      if (_dependency != null) 
      {
        builder.append("_dependency=");
        builder.append(_dependency);
      }
      builder.append("]");
      return builder.toString();
    }

    @SuppressWarnings("synthetic-access")
    public Edge(T artifact, Dependency dependency)
    {
      _artifact = artifact;
      _dependency = dependency;
    }    
  }
  
  /**
   * Identity is the artifact alone; the edge sets are mutated during the sort and are not part of
   * equals or hashCode.
   */
  private class Node
  {
    public T _artifact;
    public final Set<Edge> _outgoing = new HashSet<Edge>();
    public final Set<Edge> _incoming = new HashSet<Edge>();
    
    @Override
    public boolean equals(Object obj)
    {
      if(obj == this)
      {
        return true;
      }      
      else if(obj instanceof SimpleDependencySorter.Node)
      {
        Node n = (Node)obj;
        // Assumes _artifact is non-null; a null artifact would throw a NullPointerException here.
        return n._artifact.equals(_artifact);
      }
      else
      {
        return false;
      }
    }
    
    @Override
    public int hashCode()
    {
      HashCodeBuilder builder = new HashCodeBuilder();
      builder.append(_artifact);
      return builder.toHashCode();
    }
        
    @SuppressWarnings("synthetic-access")
    public Node(T artifact)
    {
      _artifact = artifact;
    }
  }
  
  private final boolean _sortBasedOnState;

  /**
   * Creates a new SimpleDependencySorter instance that is not state based.
   */
  public SimpleDependencySorter()
  {
    this(false);
  }
  
  /**
   * Creates a new SimpleDependencySorter instance with the appropriate state based value.
   * @param sortBasedOnState A value of {@code true} indicates that corrupt or disabled
   * dependencies are reported as issues. A value of {@code false} ignores the state
   * of the artifacts.
   */
  public SimpleDependencySorter(boolean sortBasedOnState)
  {
    _sortBasedOnState = sortBasedOnState;
  }
  
  private String getNodeId(T artifact)
  {
    return SimpleDependencyList.getId(artifact.getGroup(), artifact.getArtifactId());
  }
  
  private String getNodeId(Dependency dependency)
  {
    return SimpleDependencyList.getId(dependency.getGroup(), dependency.getArtifactId());
  }
  
  @Override
  public DependencyList<T> sort(Collection<T> unsorted) throws DependencyException
  {
    // Keyed by group plus artifact id, so two unsorted artifacts with the same key leave only the
    // later one in the map while both stay in graph.
    HashMap<String, Node> nodes = new HashMap<String, Node>(unsorted.size());
    // Holds nodes with no incoming edges: the current roots, ready to be emitted.
    List<Node> graph = new ArrayList<Node>();
    
    //Create all of the graph nodes.
    for(T artifact : unsorted)
    {
      Node node = new Node(artifact);
      nodes.put(getNodeId(artifact), node);
      graph.add(node);
    }
    
    SimpleDependencyList<T> sorted = new SimpleDependencyList<T>();
    Set<Edge> edges = new HashSet<Edge>();
    
    //Add all of the graph edges and record dependency issues as we go.
    //Remove any nodes that have incoming edges so we can build the initial
    //install/uninstall order.
    for(T artifact : unsorted)
    {
      Node start = nodes.get(getNodeId(artifact));
  
      for(Dependency dependency : artifact.getDependencies())
      {        
        Edge edge = new Edge(artifact, dependency);
        edges.add(edge);
        start._outgoing.add(edge);
        
        // A dependency on an artifact outside the collection has no node; its edge stays in edges
        // until its source node is emitted.
        Node end = nodes.get(getNodeId(dependency));
        
        if(end == null)
        {
          // Optional dependencies that are absent raise no issue but still occupy an edge.
          if (!dependency.isOptional())
          {
            sorted.addIssue(new DependencyList.Issue<T>(artifact, dependency, DependencyList.IssueType.MissingArtifact));
          }
          
          //Nothing else to do in this case.
          continue;
        }
        else
        {
          end._incoming.add(edge);
          // Anything depended on cannot be a root; List.remove uses Node.equals, so this removes
          // by artifact.
          graph.remove(end);
          
          if(_sortBasedOnState && end._artifact.isCorrupt())
          {
            sorted.addIssue(new DependencyList.Issue<T>(artifact, dependency, DependencyList.IssueType.CorruptArtifact));
            // A corrupt target skips the version checks, but its edge was already added, so
            // ordering is unaffected by issues.
            continue;
          }
          
          // Version issues are exclusive: at most one of MissingVersion, RequiresUpdate,
          // RequiresDowngrade or DisabledArtifact is recorded per edge.
          if(end._artifact.getVersion() == null)
          {
            if(dependency.getMinimumVersion() != null ||
               dependency.getMaximumVersion() != null)
            {
              sorted.addIssue(new DependencyList.Issue<T>(artifact, dependency, DependencyList.IssueType.MissingVersion));
            }
          }
          else if(dependency.getMinimumVersion() != null && 
                  end._artifact.getVersion().compareTo(dependency.getMinimumVersion()) < 0)
          {
            sorted.addIssue(new DependencyList.Issue<T>(artifact, dependency, DependencyList.IssueType.RequiresUpdate));
          }
          else if(dependency.getMaximumVersion() != null &&
                  end._artifact.getVersion().compareTo(dependency.getMaximumVersion()) > 0)
          {
            sorted.addIssue(new DependencyList.Issue<T>(artifact, dependency, DependencyList.IssueType.RequiresDowngrade));
          }
          else
          {
            if(_sortBasedOnState && end._artifact.isDisabled())
            {
              sorted.addIssue(new DependencyList.Issue<T>(artifact, dependency, DependencyList.IssueType.DisabledArtifact));
            }
          }
        }
      }
    }      
    
    //Kahn's algorithm. We avoid the use of a priority queue in this case because
    //the priority really doesn't matter considering what information is currently
    //being used for sorting.
    while(!graph.isEmpty())
    {
      // Emits dependents before their dependencies: if A depends on B, A is added before B.
      Node node = graph.remove(0);
      sorted.add(node._artifact);
  
      Iterator<Edge> iterator = node._outgoing.iterator();
      
      while(iterator.hasNext())
      {
        Edge edge = iterator.next();
        // Removing the edge from edges marks it as resolved; only edges inside a cycle are never
        // visited, since their source never becomes a root.
        Node end = nodes.get(getNodeId(edge._dependency));
        iterator.remove();
        edges.remove(edge);
        
        if(end != null)
        {
          end._incoming.remove(edge);
          
          // A node is queued only once its last incoming edge is removed, so each node is emitted
          // once.
          if(end._incoming.isEmpty())
          {
            //No incoming dependencies. Ready to be installed or uninstalled.
            graph.add(end);
          }
        }
      }
    }
    
    // Leftover edges mean some nodes never reached zero incoming edges, which implies a cycle
    // among them.
    if(!edges.isEmpty())
    {
      for(Edge edge : edges)
      {
        LogServiceFactory.getInstance().logError("Dangling edge: " + edge);
      }
      
      throw new CycleDetectedException();
    }
  
    // Issues recorded while building edges are returned together with the order; callers cannot
    // modify either.
    return new UnmodifiableDependencyList<T>(sorted);
  }
}
