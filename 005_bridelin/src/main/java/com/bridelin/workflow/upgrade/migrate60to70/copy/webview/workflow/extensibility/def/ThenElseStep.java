package com.bridelin.workflow.upgrade.migrate60to70.copy.webview.workflow.extensibility.def;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.XmlParsingTree;

/**
 * Step with list of substeps, same as group step,
 * but contains information which of the two
 * possible branches it belongs to - the THEN or the ELSE
 * part.
 */
public class ThenElseStep extends StepGroup
{
	/**
	 * Constructor must get information which
	 * path the step belongs to.
	 */
	public ThenElseStep(boolean p_isThen, Context p_context)
	{
		super(p_context);
		m_isThen = p_isThen;
	}

	/**
	 * Return whether it belongs to THEN part.
	 */
	public boolean isThen()
	{
		return m_isThen;
	}

	/**
	 * Reading information from XML tree
	 */
	public void readFromXml(XmlParsingTree p_tree, boolean p_fromPersist)
		throws WorkflowException
	{
		// The element name alone decides the branch, so the constructor flag is overwritten here
		// and only "then" or "else" is accepted.
		if (p_tree.getElementName().equals(TAG_THEN))
		{
			m_isThen = true;
		}
		else if (p_tree.getElementName().equals(TAG_ELSE))
		{
			m_isThen = false;
		}
		else
		{
			throw new WorkflowException("THEN/ELSE element expected.");
		}
		// The tree is moved into the children before delegating, so the group reads the substeps
		// and not this wrapper; an element with no children is rejected.
		if (!p_tree.moveToFirstChild())
		{
			throw new WorkflowException("Unempty THEN/ELSE element expected.");
		}
		super.readFromXml(p_tree, p_fromPersist);
		// Returns the cursor to the THEN/ELSE element so the caller continues from where it
		// started.
		p_tree.moveToParent();
	}

	/**
	 * Saving information to XML string
	 */
	public String saveToXml(boolean p_forPersist)
	{
		StringBuffer l_buf = new StringBuffer();
		l_buf.append("<");
		if (m_isThen)
		{
			l_buf.append(TAG_THEN);
		}
		else
		{
			l_buf.append(TAG_ELSE);
		}
		l_buf.append(">\n");
		// The substeps are wrapped in the same tag that readFromXml expects, so saving and reading
		// back keeps the branch.
		l_buf.append(super.saveToXml(p_forPersist));
		l_buf.append("</");
		if (m_isThen)
		{
			l_buf.append(TAG_THEN);
		}
		else
		{
			l_buf.append(TAG_ELSE);
		}
		l_buf.append(">\n");
		return l_buf.toString();
	}

	/**
	 * Does this belong to THEN part.
	 */
	private boolean m_isThen = true;

	/**
	 * Names for the tags.
	 */
	static final String TAG_THEN = "then";
	static final String TAG_ELSE = "else";

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate60to70/copy/webview/workflow/extensibility/def/ThenElseStep.java#7 $");
	}
}
