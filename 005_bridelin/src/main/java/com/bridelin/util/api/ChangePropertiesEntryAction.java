package com.bridelin.util.api;

import com.bridelin.common.ArrayUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.DeadPropertyDefinition;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;

/**
 * A "RecursiveDirectoryTraversal.EntryAction" implementation that can
 * be used to remove and/or set a list of properties on a specific file
 * or directory
 *
 * Properties are added to the list of actions however all actions are
 * executed for every entry.
 */
public class ChangePropertiesEntryAction implements RecursiveDirectoryTraversal.EntryAction
{
	/**
	 * Add a property to be set to the list of actions to perform
	 * on every entry traversed
	 * If the same property is added multiple times, only the last
	 * entry in the list of actions takes effect.
	 */
	public void setProperty(String p_propNamespace, String p_propName, String p_propValue)
	{
		PropertyActionEntry l_pe = new PropertyActionEntry();
		l_pe.m_isDelete = false;
		l_pe.m_propNamespace = p_propNamespace;
		l_pe.m_propName = p_propName;
		l_pe.m_propValue = p_propValue;
		m_actions = ArrayUtil.add(m_actions, l_pe);
	}

	/**
	 * Add a property to be deleted to the list of actions to perform
	 * on every entry traversed
	 * If the same property is added multiple times, only the last
	 * entry in the list of actions takes effect.
	 */
	public void deleteProperty(String p_propNamespace, String p_propName)
	{
		PropertyActionEntry l_pe = new PropertyActionEntry();
		l_pe.m_isDelete = true;
		l_pe.m_propNamespace = p_propNamespace;
		l_pe.m_propName = p_propName;
		m_actions = ArrayUtil.add(m_actions, l_pe);
	}

    /**
     * Called on for all entries traversed with the recursion enabled
     * code will be executed.
     * 
     * @param p_entry FileSystemEntry object representing current entry
     * @throws BridelinException if there is a problem working with the entries in file system
     */
	public void performAction(FileSystemEntry p_entry) throws BridelinException
	{
		// Every entry runs all actions in the order they were added, so a later set or delete of
		// the same property overrides an earlier one on each entry.
		for (int i = 0; i < m_actions.length; i++)
		{
			PropertyActionEntry l_pe = m_actions[i];
			if (l_pe.m_isDelete)
				performDelete(p_entry, l_pe);
			else
				performSet(p_entry, l_pe);
		}
	}

	/**
	 * When no definition is found, the lookup result is passed on to getProperty unchanged;
	 * whatever that call does with it decides the outcome.
	 */
	private void performDelete(FileSystemEntry p_entry, PropertyActionEntry p_pe) throws BridelinException
	{
		PropertyDefinition l_propDef = PropertyDefinitionManager.findPropertyDefinition(p_pe.m_propNamespace, p_pe.m_propName, p_entry.getContext());
		Property l_prop = p_entry.getProperty(l_propDef, true, p_entry.getContext());
		// Deleting a property the entry does not carry does nothing, so a delete action can be
		// applied to every entry traversed.
		if (l_prop != null)
			p_entry.deleteProperty(l_prop, true, p_entry.getContext());
	}

	private void performSet(FileSystemEntry p_entry, PropertyActionEntry p_pe) throws BridelinException
	{
		PropertyDefinition l_propDef = PropertyDefinitionManager.findPropertyDefinition(p_pe.m_propNamespace, p_pe.m_propName, p_entry.getContext());
		// An unknown namespace and name gets a dead property definition created on the fly, so a
		// set never fails for lack of a definition.
		if (l_propDef == null)
			l_propDef = DeadPropertyDefinition.createPropertyDefinition(p_pe.m_propNamespace, p_pe.m_propName, 1, true, true, true, true, false, false, false, null, p_entry.getContext());
		Property l_prop = p_entry.getProperty(l_propDef, true, p_entry.getContext());
		// An existing property is updated in place, and only a missing one is added, so repeated
		// runs do not stack duplicates.
		if (l_prop != null)
			l_prop.setPropertyValue(p_pe.m_propValue, true, p_entry.getContext());
		else
			p_entry.addProperty(l_propDef, p_pe.m_propValue, true, p_entry.getContext());
	}

	/* ==== private data ==== */
	private class PropertyActionEntry
	{
		boolean m_isDelete;
		String m_propNamespace;
		String m_propName;
		String m_propValue;
	}

	/**
	 * Starts empty so performAction on a fresh instance loops zero times and changes nothing.
	 */
	private PropertyActionEntry[] m_actions = new PropertyActionEntry[0];

	static
	{
		ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/util/api/ChangePropertiesEntryAction.java,v 51.5 2006/09/13 02:09:35 devuser1 Exp $");
	}
}
