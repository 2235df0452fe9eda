/*
 * Holds one virus scan's outcome as a return code, optional text and optional replacement file,
 * all set by the constructor but left public and writable; loading the class registers its version
 * string.
 */
package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirusScanResult;

import java.io.File;

/**
 * Result of a virus scan.
 */

public class VirusScanResultImpl extends VirusScanResult
{
    public static final int 	CLEAN = 0;
    public static final int 	FIXED = 1;
    public static final int 	UNFIXABLE = 2;
    
    public int 		m_returnCode;
    public String	m_info = null;
    /**
     * Stays null unless the constructor is given a file.
     */
    public File 	m_newFile = null;
    
    public 
    VirusScanResultImpl( int p_returnCode, String p_info, File p_newFile )
    {
        m_returnCode = p_returnCode;
        m_info = p_info;
        m_newFile = p_newFile;
    } 
    
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/VirusScanResultImpl.java#16 $");
    }
}
