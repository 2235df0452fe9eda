package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.fileSystem.File;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.VHR;
import com.bridelin.webdav.Version;

/**
 * The WebDAV Version-Set Property implementation
 *
 * @see com.bridelin.webdav.properties.WebdavPropertyImpl
 *
 */
public class VersionSetProperty extends WebdavPropertyImpl
{
	/**
	 * Registers this class with the ClassVersionCache when the class is first loaded.
	 */
	static
	{
	    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/VersionSetProperty.java#19 $");
	}
	public static final PropertyDefinitionImpl VERSION_SET	= new VersionSetDefinition();

	//***************************** Constructors *****************************

	/**
	 * Constructor of this property for the given VHR resource
	 */
    public VersionSetProperty (VHR p_resource)
    {
		super (VERSION_SET, p_resource);
    } //VersionSetProperty (entry)

    //************************ WebdavPropertyImpl methods **************************

	/**
	 * Gets the version-set property value for this resource
	 *
	 * @return  The version-set property value for this resource
	 */
	public String getValue ()
	{
		try
		{
			// The cast assumes the entry is a File. Any other entry type throws
			// ClassCastException, which the BridelinException handler below does not catch.
			int [] l_rgVersions = ((File)getFileSystemEntry()).getFileVersions();

			String l_return = "";
			// An empty version array gives an empty string rather than an error.
			for(int i = 0; i < l_rgVersions.length; i++)
			{
				// Only positive version numbers produce an href. Zero or negative entries are
				// skipped, so versions 3, 0 and 5 give two hrefs.
				if (l_rgVersions[i] > 0)
					l_return += WebdavUtil.getHrefElement(Version.getConstructedVersionPath((File)getFileSystemEntry(), l_rgVersions[i]), m_resource.getServletOutPrefix(), m_resource.getContext());
			}
			return l_return;
		}
		catch(BridelinException l_xe)
		{
			// A lookup failure is logged and reported as an empty version set, so callers cannot
			// tell it apart from a file with no versions.
			XSSLog.logException(10, "VersionSetProperty:60", "Unexpected error getting property value", l_xe);
			return "";
		}
	} //getValue ()

	/**
	 * Internal version-set property definition.
	 */
	private static class VersionSetDefinition extends PropertyDefinitionImpl
	{
		/**
		 * Default constructor that creates a VersionSetDefinition
		 */
	    public VersionSetDefinition ()
	    {
			super (new PropertyID(Namespace.findDavNamespace(), "version-set"),
					0,
					true,
					false,
					false);
	    } //VersionSetDefinition ()

	} //class VersionSetDefinition

} //class VersionSetProperty
