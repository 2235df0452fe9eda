/*
 * Collects SAX parse problems for WebDAV XML: warnings are dropped, while errors and fatal errors
 * are logged and set a flag that callers read through hasError once parsing ends. The flag is
 * never reset, so a reused instance keeps reporting an earlier failure.
 */
package com.bridelin.webdav.xml;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.XSSLog;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * This is an error handler for parsing webdav XML.
 */
public class WebdavErrorHandler implements ErrorHandler {
    public WebdavErrorHandler(){
    }
           
    
    /**
     * Warnings leave hasError false.
     */
    public void warning(SAXParseException l_parseException){
    }
    
    
    public void error(SAXParseException l_parseException){
	XSSLog.log(31, "WebDavErrorHandler:1010", "WebDav XML Parsing error", l_parseException.toString());
	m_parseError = true;
    }
    
    
    public void fatalError(SAXParseException l_parseException) {
	XSSLog.log(31, "WebDavErrorHandler:1020", "WebDav XML Parsing Fatal error", l_parseException.toString());
	m_parseError = true;
    }

    
    public boolean hasError(){return m_parseError;}

    /**
     * Only error and fatalError set this to true.
     */
    private boolean m_parseError = false;
    
    static {
    	ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/xml/WebdavErrorHandler.java#16 $" );
    }
}
