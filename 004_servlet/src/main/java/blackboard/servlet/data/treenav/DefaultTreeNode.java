package blackboard.servlet.data.treenav;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Defines a tree hierarchy whose node leaves are assigned a caption and,
 * optionally, an external link.
 */
public class DefaultTreeNode implements TreeNode
{
  //
  // PRIVATE
  //

  /**
   * Display label
   */
  private String _label;

  /**
   * Tree item link
   */
  private String _link;

  private String _iconUrl;

  private String _target;

  /**
   * Children nodes
   */
  private final List<TreeNode> _children;

  private String _name;

  private final Map<String, Object> _attributeMap;

  private String _toolTip;

  /**
   * Constructor
   */
  public DefaultTreeNode()
  {
    // Every constructor chains down to the protected one, so all optional values default to null
    // and children to a new empty list.
    this(null);
  }

  /**
   * Constructor
   * 
   * @param name
   *          the name that identifies this tree node in relation to its
   *          siblings nodes in the tree. While redundant, this value should be
   *          thought of as the "id" of the tree node, and it must be unique
   *          locally among its sibling nodes.
   */
  public DefaultTreeNode(String name)
  {
    this(name, null);
  }

  /**
   * Constructor
   * 
   * @param name
   *          the name that identifies this tree node in relation to its
   *          siblings nodes in the tree. While redundant, this value should be
   *          thought of as the "id" of the tree node, and it must be unique
   *          among its sibling nodes.
   * @param label
   *          the display label
   */
  public DefaultTreeNode(String name, String label)
  {
    this(name, label, null);
  }

  /**
   * Constructor
   * 
   * @param name
   *          the name that identifies this tree node in relation to its
   *          siblings nodes in the tree. While redundant, this value should be
   *          thought of as the "id" of the tree node, and it must be unique
   *          among its sibling nodes.
   * @param label
   *          the display label
   * @param link
   *          the link associated with the label
   */
  public DefaultTreeNode(String name, String label, String link)
  {
    this(name, label, link, null);
  }

  /**
   * Constructor
   * 
   * @param name
   *          the name that identifies this tree node in relation to its
   *          siblings nodes in the tree. While redundant, this value should be
   *          thought of as the "id" of the tree node, and it must be unique
   *          among its sibling nodes.
   * @param label
   *          the display label
   * @param link
   *          the link associated with the label
   * @param tooltip
   *          the tooltip associated with the label
   */
  public DefaultTreeNode(String name, String label, String link, String tooltip)
  {
    this(name, label, link, tooltip, null);
  }

  /**
   * Constructor
   * 
   * @param name
   *          the name that identifies this tree node in relation to its
   *          siblings nodes in the tree. While redundant, this value should be
   *          thought of as the "id" of the tree node, and it must be unique
   *          among its sibling nodes.
   * @param label
   *          the display label
   * @param link
   *          the link associated with the label
   * @param tooltip
   *          the tooltip associated with the label
   * @param iconUrl
   *          the URL of an icon associated with the label
   */
  public DefaultTreeNode(String name, String label, String link, String tooltip, String iconUrl)
  {
    this(name, label, link, tooltip, iconUrl, null);
  }

  /**
   * Constructor
   * 
   * @param name
   *          the name that identifies this tree node in relation to its
   *          siblings nodes in the tree. While redundant, this value should be
   *          thought of as the "id" of the tree node, and it must be unique
   *          among its sibling nodes.
   * @param label
   *          the display label
   * @param link
   *          the link associated with the label
   * @param tooltip
   *          the tooltip associated with the label
   * @param iconUrl
   *          the URL of an icon associated with the label
   * @param target
   *          the target window for the link
   */
  public DefaultTreeNode(String name, String label, String link, String tooltip, String iconUrl, String target)
  {
    this(name, label, link, tooltip, iconUrl, target, null);
  }

  /**
   * Constructor
   * 
   * @param name
   *          the name that identifies this tree node in relation to its
   *          siblings nodes in the tree. While redundant, this value should be
   *          thought of as the "id" of the tree node, and it must be unique
   *          among its sibling nodes.
   * @param label
   *          the display label
   * @param link
   *          the link associated with the label
   * @param tooltip
   *          the tooltip associated with the label
   * @param iconUrl
   *          the URL of an icon associated with the label
   * @param target
   *          the target window for the link
   * @param children
   *          a list of children of this tree node
   */
  protected DefaultTreeNode(String name, String label, String link,
                            String tooltip, String iconUrl, String target,
                            List<TreeNode> children)
  {
    _link = link;
    _label = label;
    _target = target;
    _iconUrl = iconUrl;
    _toolTip = tooltip;
    // A supplied list is kept as-is rather than copied, so later changes by the caller show up in
    // this node's children.
    _children = null == children ? new ArrayList<TreeNode>() : children;
    _attributeMap = new HashMap<String, Object>();
    _name = name;
  }

  /**
   * @see blackboard.servlet.data.treenav.TreeNode#getLabel()
   */
  @Override
  public String getLabel()
  {
    return _label;
  }

  /**
   * @see blackboard.servlet.data.treenav.TreeNode#setLabel(java.lang.String)
   */
  @Override
  public void setLabel(String caption)
  {
    _label = caption;
  }

  /**
   * @see blackboard.servlet.data.treenav.TreeNode#getLink()
   */
  @Override
  public String getLink()
  {
    return _link;
  }

  /**
   * @see blackboard.servlet.data.treenav.TreeNode#setLink(java.lang.String)
   */
  @Override
  public void setLink(String link)
  {
    _link = link;
  }

  /**
   * @see blackboard.servlet.data.treenav.TreeNode#getChildren()
   */
  @Override
  public List<TreeNode> getChildren()
  {
    return _children;
  }

  /**
   * @see blackboard.servlet.data.treenav.TreeNode#removeChild(blackboard.servlet.data.treenav.TreeNode)
   */
  @Override
  public boolean removeChild(TreeNode child)
  {
    // Removal uses equals, so it removes the first child that compares equal, not necessarily the
    // same instance.
    if (null == child)
      throw new NullPointerException("child cannot be null");

    return _children.remove(child);
  }

  @Override
  public void removeAllChildren()
  {
    _children.clear();
  }

  /**
   * @see blackboard.servlet.data.treenav.TreeNode#addChild(blackboard.servlet.data.treenav.TreeNode)
   */
  @Override
  public void addChild(TreeNode child)
  {
    if (null == child)
      throw new NullPointerException("child cannot be null");

    _children.add(child);
  }

  /**
   * @see blackboard.servlet.data.treenav.TreeNode#addAllChildren(java.util.Collection)
   */
  @Override
  public void addAllChildren(Collection<TreeNode> children)
  {
    if (null == children)
      throw new NullPointerException("children cannot be null");

    _children.addAll(children);
  }

  /**
   * Returns true if this node has no children.
   * 
   * @return true if this node has no children, false otherwise
   */
  @Override
  public boolean isLeaf()
  {
    // A node whose children were all removed counts as a leaf again.
    return _children.size() == 0;
  }

  /**
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    else if (obj == null || obj.getClass() != getClass())
    {
      return false;
    }
    else
    {
      DefaultTreeNode item = (DefaultTreeNode)obj;

      // Only label, link, name and children take part in equality. Icon, target, tooltip and
      // attributes are ignored, and children are compared recursively.
      return (_label == item._label || (null != _label && _label.equals(item._label)))
          && (_link == item._link || (null != _link && _link.equals(item._link)))
          && (_name == item._name || (null != _name && _name.equals(item._name)))
          && (_children == item._children || _children.equals(item._children));
    }
  }

  /**
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode()
  {
    // Hashes the same four fields that equals compares, so equal nodes always give equal hashes.
    int hash = 7;

    hash = 31 * hash + (null == _label ? 0 : _label.hashCode());
    hash = 31 * hash + (null == _link ? 0 : _link.hashCode());
    hash = 31 * hash + (null == _name ? 0 : _name.hashCode());
    // Recurses through the whole subtree, so the hash changes whenever children are added or
    // removed.
    hash = 31 * hash + (null == _children ? 0 : _children.hashCode());

    return hash;
  }

  @Override
  public String getName()
  {
    return _name;
  }

  @Override
  public void setName(String name)
  {
    _name = name;
  }

  @Override
  public boolean removeChild(String childName)
  {
    TreeNode childItem = null;

    // Only the first child with a matching name is removed; the name is expected to be unique
    // among siblings.
    for (TreeNode child : _children)
    {
      // Throws NullPointerException if a child has a null name and the search reaches it. A null
      // childName simply never matches.
      if (child.getName().equals(childName))
      {
        childItem = child;
        break;
      }
    }

    if (null != childItem)
    {
      // Removes the found child via equals, which matches the first child equal to it; that may be
      // an earlier sibling with the same field values.
      _children.remove(childItem);
    }

    return null != childItem;
  }

  @Override
  public TreeNode getChild(String childName)
  {
    // Linear search that returns the first match by name, or null when none is found.
    for (TreeNode child : _children)
      if (child.getName().equals(childName))
        return child;

    return null;
  }

  @Override
  public String getIconUrl()
  {
    return _iconUrl;
  }

  @Override
  public void setIconUrl(String iconUrl)
  {
    _iconUrl = iconUrl;
  }

  @Override
  public Object getAttribute(String name)
  {
    return _attributeMap.get(name);
  }

  @Override
  public void setAttribute(String name, Object value)
  {
    _attributeMap.put(name, value);
  }

  @Override
  public Map<String, Object> getAttributes()
  {
    // Returns the live map, not a copy, so changes made by the caller alter this node.
    return _attributeMap;
  }

  @Override
  public String getTarget()
  {
    return _target;
  }

  @Override
  public void setTarget(String target)
  {
    _target = target;
  }

  /**
   * @return the toolTip
   */
  @Override
  public String getToolTip()
  {
    return _toolTip;
  }

  /**
   * @param toolTip
   *          the toolTip to set
   */
  @Override
  public void setToolTip(String toolTip)
  {
    _toolTip = toolTip;
  }
}
