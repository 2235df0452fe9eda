/*
 * Builds a mutable tree where each node holds an arbitrary payload and links to its parent and
 * children; addChild is the only way to make children, so each child's parent link points back to
 * the node that created it.
 */
package com.bridelin.util;

import com.bridelin.common.api.ClassVersionCache;

import java.util.List;
import java.util.Vector;

public class Tree
{
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/Tree.java#17 $");
	}

	private List<Tree> m_children;
	private Tree m_parent;
	private Object m_node;

	public Tree()
	{
	}

	public Tree(Object p_node, Tree p_parent)
	{
		m_node = p_node;
		m_parent = p_parent;
	}

	public Object getNode()
	{
		return m_node;
	}

	public Tree addChild(Object p_node)
	{
		// The child list is created lazily, so leaves hold no list.
		if (m_children == null)
		{
			m_children = new Vector<Tree>();
		} 
		Tree l_child = new Tree(p_node, this);
		m_children.add(l_child);
		return l_child;
	}

	public Tree[] getChildren()
	{
		if (m_children == null)
		{
			return new Tree[0];
		} 
		// The returned array is new, so changing it does not change the tree.
		return m_children.toArray(new Tree[0]);
	}

	public Tree getParent()
	{
		return m_parent;
	}
}
