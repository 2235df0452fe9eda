package blackboard.platform.institutionalhierarchy.util;

import blackboard.platform.institutionalhierarchy.service.Node;
import blackboard.util.resolver.ResolverComponent;

/**
 * Resolver class for Node. Handles the *.mi_node. resolutions
 * in pattern like <pre>*.mi_node.name*</pre> and returns the corresponding value.
 *
 */
public class NodeResolver implements ResolverComponent
{
  /**
   * Bound to one node for the life of the resolver.
   */
  private Node _nodeBean = null;

  /**
   * Constructs NodeResolver by setting NodeBean.
   *
   * @param nodeBean
   */
  public NodeResolver(Node nodeBean)
  {
    this._nodeBean = nodeBean;
  }

  /**
   * Gets keys where this resolver is registered.
   *
   * @return keys
   */
  @Override
  public String[] getKeys()
  {
    // Only patterns under this single key are routed here.
    return new String[] { "mi_node" };
  }

  /**
   * Enum to map with corresponding method of NodeBean for respective label in
   * resolver patterns.
   *
   */
  private enum NodeMethodLabels
  {
    id,
    parentId,
    identifier,
    name,
    description
  }

  /**
   * Resolves the pattern and returns corresponding result in string
   *
   * @param method pattern
   * @param attributes array of attributes present in pattern, not used right
   * now.
   * @return resolved string
   */
  @Override
  public String resolve(String method, String[] attributes)
  {
    try
    {
      // valueOf is case-sensitive, so names must match the constants exactly; anything else throws
      // and ends up returning null.
      NodeMethodLabels nodeMethod = NodeMethodLabels.valueOf(method);
      switch (nodeMethod)
      {
      case id:
        return _nodeBean.getNodeId().toExternalString();
      case parentId:
        // A node without a parent, such as the root, resolves to an empty value.
        return _nodeBean.getParentId() == null ? "" : _nodeBean.getParentId().toExternalString();
      case identifier:
        return _nodeBean.getIdentifier();
      case name:
        return _nodeBean.getName();
      case description:
        return _nodeBean.getDescription();
      }
    }
    catch (IllegalArgumentException iae)
    {
      // this is not a pattern that we are registered for
    }
    // Null tells the resolver framework this pattern was not handled.
    return null;
  }

}
