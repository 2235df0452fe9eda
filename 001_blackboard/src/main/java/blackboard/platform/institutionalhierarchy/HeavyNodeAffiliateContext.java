package blackboard.platform.institutionalhierarchy;

import blackboard.platform.institutionalhierarchy.service.Node;

/**
 * A node affiliate context together with its node.
 */
public class HeavyNodeAffiliateContext
{
  private final NodeAffiliateContext _context;
  private final Node _node;

  /**
   * Neither argument is checked; a null context or node is kept and returned as given.
   */
  public HeavyNodeAffiliateContext( NodeAffiliateContext context, Node node )
  {
    _context = context;
    _node = node;
  }

  public NodeAffiliateContext getContext()
  {
    return _context;
  }

  public Node getNode()
  {
    return _node;
  }
}
