package com.bridelin.installer.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * FilenameFilter which filters files by their file extensions.
 *
 */

public class ExtensionFilter implements FilenameFilter 
{

   static {com.bridelin.common.api.ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/util/ExtensionFilter.java#12 $");};
	
	private String m_ext;
        
        /**
         * Construct a FilenameFilter that filters by file extension.
         *
         * @param ext the file extension to match (ignoring case) 
         */
	
	public ExtensionFilter(String ext) 
	{  
           // Both sides are lowercased, so the match ignores case; a null extension throws here.
           m_ext = ext.toLowerCase();
	}
	
	@Override
	public boolean accept(File dir, String name) 
	{  
           // A plain suffix check, so an extension without a dot also matches names that only end
           // in those letters.
           return name.toLowerCase().endsWith(m_ext);
	}

}
