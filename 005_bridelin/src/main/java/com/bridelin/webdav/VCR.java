/*
 * Represents a file under version control. Like NotVersionedFile, it builds its constructed URL
 * from the name ID behind its own prefix and keeps the revision comment on the latest revision. It
 * also registers version-history, fork and checkout-state properties. Which checkout property is
 * registered depends on the file's state when initWebdavProperties runs, while the static
 * definition set lists every property either state could supply.
 */
package com.bridelin.webdav;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.ContextImpl;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.properties.CheckedInProperty;
import com.bridelin.webdav.properties.CheckedOutProperty;
import com.bridelin.webdav.properties.CheckinForkProperty;
import com.bridelin.webdav.properties.CheckoutForkProperty;
import com.bridelin.webdav.properties.PredecessorSetProperty;
import com.bridelin.webdav.properties.RevisionCommentProperty;
import com.bridelin.webdav.properties.VersionHistoryProperty;

import java.util.Set;

public class VCR extends FileResource
{
	/** Retrieve the unique constructed path for the file.
	 * The name ID of the DirectoryEntry is used, prefixed with <code>"/_xy-1-"</code>.
	 * @param p_entry FileSystemFile you want to construct a path for
	 * @return Unique path for this resource
	 */
	public static String getConstructedPath(FileSystemFile p_entry)
	{
		// The prefix differs from NotVersionedFile's, so the two classes give the same entry
		// different constructed paths.
		return  "/_xy-1-" + ((DirectoryEntry)p_entry).getNameID();
	}

	public Set<PropertyDefinition> getSupportedLivePropertyDefinitions()
	{
		return m_definedProperties;
	}

	/**
	 * Same null-returning behaviour as in NotVersionedFile: null is returned both when there is no
	 * revision and when reading fails.
	 */
	public String getVersionComment()
	{
		try
		{
			if (getLatestRevision() == null)
				return null;
			return getLatestRevision().getDeltaVComment();
		} 
		catch (BridelinException l_xe)
		{
			if(l_xe instanceof ContextException)
				((ContextImpl)getContext()).popException();
			XSSLog.logException(0, "VCR:60", l_xe);
			return null;
		}
	}
	
	/**
	 * Exceptions from changeComment reach the caller.
	 */
	public void setVersionComment(String p_comment) throws StorageServerException
	{
		getLatestRevision().changeComment(p_comment);
	}
	
	protected VCR(FileSystemFile p_entry, String p_realUrl, boolean p_constructed)
	{ super(p_entry, p_realUrl, getConstructedPath(p_entry), p_constructed); }

	/**
	 * The checkout state is read only once, here, so the registered properties reflect the state
	 * at initialisation time.
	 */
	protected void initWebdavProperties() throws StorageServerException
	{
		super.initWebdavProperties();
		populateProperty(new VersionHistoryProperty(this));
		populateProperty(new CheckoutForkProperty(this));
		populateProperty(new CheckinForkProperty(this));
		populateProperty(new RevisionCommentProperty(this));
		// we populate the CheckedInProperty or CheckedOutProperty depending if the vc is checkout or not
		if(isCheckedOut())
		{
			// A checked-out resource also exposes its predecessor set.
			populateProperty(new CheckedOutProperty(this));
			populateProperty(new PredecessorSetProperty(this));
		}
		else
		{
			// A checked-in resource gets only the checked-in property, with no predecessor set.
			populateProperty(new CheckedInProperty(this));
		}
	}

	/**
	 * Both CHECKED_IN and CHECKED_OUT are listed because this set is per class, not per instance.
	 */
	private static Set<PropertyDefinition> initVCRDefinedProperties()
	{
		Set<PropertyDefinition> l_return = FileResource.initFileResourceDefinedProperties();
		l_return.add(RevisionCommentProperty.COMMENT);		
		l_return.add(PredecessorSetProperty.PREDECESSOR_SET);		
		l_return.add(VersionHistoryProperty.VERSION_HISTORY);		
		l_return.add(CheckoutForkProperty.CHECKOUT_FORK);		
		l_return.add(CheckinForkProperty.CHECKIN_FORK);		
		l_return.add(CheckedInProperty.CHECKED_IN);		
		l_return.add(CheckedOutProperty.CHECKED_OUT);		
		return l_return;
	}

	private static Set<PropertyDefinition> m_definedProperties = initVCRDefinedProperties();

	static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/VCR.java#21 $"); }
}
