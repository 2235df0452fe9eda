package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.fileSystem.File;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.FileResource;
import com.bridelin.webdav.VCR;
import com.bridelin.webdav.Version;

/**
 * DAV property implementing predecessor set for a version controlled file resource.
 */
public class PredecessorSetProperty extends WebdavPropertyImpl
{
    static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/PredecessorSetProperty.java#22 $"); }

    public static final PropertyDefinitionImpl PREDECESSOR_SET = new PredecessorSetDefinition();

    /** Constructor if given a version */
    public PredecessorSetProperty(Version p_revision)
	    { super(PREDECESSOR_SET, p_revision);
		}

    /** Constructor if given a vcr */
    public PredecessorSetProperty(VCR p_vcr)
	    { super(PREDECESSOR_SET, p_vcr); }

    /**
     * Get the property's value as a string.
     */
    public String getValue()
    {
       // Any BridelinException from the version lookups gives an empty set instead of failing the
       // whole property response.
       try
       {
          int l_thisVersion;

          // A Version reports its own number, while a VCR uses the latest version, so all older
          // versions are its predecessors.
          if(m_resource instanceof Version)
             l_thisVersion = ((Version)m_resource).getVersionNumber();
          else
             l_thisVersion = ((FileResource)m_resource).getLatestVersion();

          // This cast assumes both a Version and a VCR resource are FileResources; any other type
          // throws ClassCastException, which the catch below does not handle.
          int[] l_verIDs = ((FileResource)m_resource).getVersionNumbers();

          //We get a list of every version identifier on this resource
          File l_file = (File)m_resource.getEntry();
          String l_return = "";

          // Every version numbered lower than the current one is listed, not just the immediate
          // parent; for version 3 with versions 1, 2, 3 the result holds hrefs for 1 and 2.
          for(int i = 0; i < l_verIDs.length; i++)
          {
              //If the current version identifier is < than the one we're working w/ then it's a predecessor
              if(l_verIDs[i] < l_thisVersion)
              {
                  // Looks up each earlier version against the same file entry to build its href.
                  Version l_version = Version.getWebdavVersion(l_file, l_verIDs[i]);
                  l_return += WebdavUtil.getVersionHrefElement(l_version, m_resource.getServletOutPrefix());
              }
          }

          return l_return;
       }
       catch(BridelinException l_xe)
       {
          // The error is logged before the empty value is returned, so lookup failures still leave
          // a trace.
          XSSLog.logException(10, "PredecessorSet:76", "Unexpected error getting property value", l_xe);
          return "";
       }
    }


	/**
	 * Definition object.
	 */
	private static class PredecessorSetDefinition extends PropertyDefinitionImpl
	{
	   /** Constructor */
       public PredecessorSetDefinition()
           { super(new PropertyID(Namespace.findDavNamespace(), "predecessor-set"), 0, true, false, false); }

	}
}
