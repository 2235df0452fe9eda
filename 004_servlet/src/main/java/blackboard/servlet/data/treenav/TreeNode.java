package blackboard.servlet.data.treenav;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Defines a tree hierarchy whose node leaves are assigned a caption and,
 * optionally, an external link.
 */
public interface TreeNode
{
  /**
   * Returns the URL of the icon associated with this node
   * 
   * @return the icon URL
   */
  public abstract String getIconUrl();

  /**
   * Sets the icon URL returned by getIconUrl.
   */
  public abstract void setIconUrl(String icon);

  /**
   * Returns the display label
   * 
   * @return the display label as text
   */
  public abstract String getLabel();

  /**
   * Sets the caption for this node.
   * 
   * @param caption
   *          the display label
   */
  public abstract void setLabel(String caption);

  /**
   * Tooltip text for the node's label; may be null.
   */
  public abstract String getToolTip();

  public abstract void setToolTip(String toolTip);

  /**
   * Returns the name that identifies this node in relation to its siblings
   * 
   * @return the name that identifies this node in relation to its siblings
   */
  public abstract String getName();

  /**
   * Sets the name that uniquely identifies this node in relation to its
   * siblings. While this value is redundant, it should be thought of as the
   * node "id", unique among its sibling nodes.
   * 
   * @param name
   *          the node name
   */
  public abstract void setName(String name);

  /**
   * Returns the link associated with the label for this entry.
   * 
   * @return the link associated with the label
   */
  public abstract String getLink();

  /**
   * Sets the link associated with the label
   * 
   * @param link
   *          the link to set
   */
  public abstract void setLink(String link);

  /**
   * Returns the target window for this node (for navigation nodes).
   * 
   * @return the target attribute for this node
   */
  public abstract String getTarget();

  /**
   * Sets the target window for this node.
   * 
   * @param target
   *          the target attribute for this node.
   */
  public abstract void setTarget(String target);

  /**
   * Returns the children of this particular tree node.
   * 
   * @return the children of this particular tree node.
   */
  public abstract List<TreeNode> getChildren();

  /**
   * Remove a child node.
   * 
   * @param child
   *          a child node that will be removed if found.
   * @return true if child was removed, false otherwise.
   */
  public abstract boolean removeChild(TreeNode child);

  /**
   * Remove a child node by name.
   * 
   * @param childName
   *          the name of a child node that will be removed if found.
   * @return true if child was removed, false otherwise.
   */
  public abstract boolean removeChild(String childName);

  /**
   * Removes all child nodes.
   */
  public abstract void removeAllChildren();

  /**
   * Returns the child node whose name matches the specified value, or null if
   * none match
   * 
   * @param name
   *          the name of the child node to find
   * @return the TreeNode, or null
   */
  public abstract TreeNode getChild(String name);

  /**
   * Adds a child node to this node.
   * 
   * @param child
   *          the child node to add
   */
  public abstract void addChild(TreeNode child);

  /**
   * Add a list of nodes as children of this node.
   * 
   * @param children
   *          a list of TreeNodes to add as children of this node
   */
  public abstract void addAllChildren(Collection<TreeNode> children);

  /**
   * Indicates if this is a leaf node.
   */
  public abstract boolean isLeaf();

  /**
   * Gets an attribute of the tree node. Attributes allow extra data to be
   * associated with tree nodes.
   * 
   * @param name
   *          The name of the attribute.
   * @return The attribute
   */
  public abstract Object getAttribute(String name);

  /**
   * Sets an attribute of the tree node
   * 
   * @param name
   *          The name of the attribute
   * @param obj
   *          The value of the attribute
   */
  public abstract void setAttribute(String name, Object obj);

  /**
   * Returns the map of additional attributes for the tree node.
   * 
   * @return The map of additional attributes
   */
  public abstract Map<String, Object> getAttributes();
}
