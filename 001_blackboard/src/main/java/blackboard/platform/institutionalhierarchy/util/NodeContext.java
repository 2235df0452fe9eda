package blackboard.platform.institutionalhierarchy.util;

import blackboard.persist.Id;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.institutionalhierarchy.service.Node;

/**
 * Value-wrapper class for concrete Node Context.
 *
 *
 */
public class NodeContext
{
  /**
   * The ID for multi institution hierarchy management context entries.
   */
  private static final String ID = NodeContext.class.getCanonicalName();

  /**
   * Key for multi institution hierarchy node context.
   */
  public static final String NODE_BEAN = ID + ".nodeBean";

  /**
   * Attribute key for the multi institution hierarchy node ID.
   */
  public static final String NODE_ID = ID + "." + "nodeId";

  /** request param key for node Id */
  public static final String NODE_ID_PARAM = "nodeId";

  /** The underlying context. */
  private final Context _context;

  /**
   * Retrieves an instance of NodeContext wrapping the
   * current global Context.
   *
   * @return Wrapper for the current context
   */
  public static NodeContext getInstance()
  {
    // Each call builds a fresh wrapper; state lives in the wrapped Context, not in this object.
    return getInstance(ContextManagerFactory.getInstance().getContext());
  }

  /**
   * Retrieves an instance of NodeContext wrapping the provided context.
   *
   * @param ctx Context to wrap
   *
   * @return Wrapper for the provided Context
   */
  public static NodeContext getInstance(Context ctx)
  {
    return new NodeContext(ctx);
  }

  /**
   * Create a new NodeContext using the provided Context.
   *
   * @param context Context to wrap
   */
  private NodeContext(Context context)
  {
    _context = context;
  }

  /**
   * Returns the current node id.
   *
   * @return NodeId
   */
  public Id getNodeId()
  {
    // Returns null when no node was resolved for the request.
    return (Id) _context.getAttribute(NODE_ID);
  }

  /**
   * Set the current node id.
   *
   * @param nodeId NodeId
   */
  public void setNodeId(Id nodeId)
  {
    // The Id and bean are stored under separate keys and are not kept in step by this class.
    _context.setAttribute(NODE_ID, nodeId);
  }

  /**
   * Return the current node bean.
   *
   * @return nodeBean
   */
  public Node getNodeBean()
  {
    return (Node) _context.getAttribute(NODE_BEAN);
  }

  /**
   * Set the current node bean.
   *
   * @param nodeBean NodeBean
   */
  public void setNodeBean(Node nodeBean)
  {
    _context.setAttribute(NODE_BEAN, nodeBean);
  }

}
