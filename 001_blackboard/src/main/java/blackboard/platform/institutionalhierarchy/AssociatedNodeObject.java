package blackboard.platform.institutionalhierarchy;

import blackboard.data.Identifiable;
import blackboard.platform.institutionalhierarchy.service.Node;

import java.util.List;

/**
 * An object (course, organization, module...) with the hierarchy nodes it is associated with.
 */
public class AssociatedNodeObject<T extends Identifiable>
{
  private final T _object;
  private final List<Node> _nodes;
  private final Node _primaryNode;

  /**
   * The list is kept as passed, not copied, so later changes by the caller show through
   * getNodes(); a null list stays null.
   */
  public AssociatedNodeObject( T object, List<Node> nodes, Node primaryNode )
  {
    _object = object;
    _nodes = nodes;
    _primaryNode = primaryNode;
  }

  public T getObject()
  {
    return _object;
  }

  public List<Node> getNodes()
  {
    return _nodes;
  }

  /**
   * @return the primary node, or null when none is set
   */
  public Node getPrimaryNode()
  {
    return _primaryNode;
  }
}
