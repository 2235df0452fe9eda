/*
 * Runs the version-tree report on a VHR or VCR resource and prints its single matching file entry
 * as a propfind-style response. The constructor takes the doc handler's parser once, and doReport
 * reads the gathered prop list and propfind type from it. doReport checks the depth and the
 * target, then queries the path through DaslQuery, retrying once after an access check if the
 * first query is empty. Any outcome other than exactly one file entry ends in a 404, an
 * EntryReadException or a VersionException.
 */
package com.bridelin.webdav.xml.report;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DaslQuery;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.File;
import com.bridelin.fileSystem.VersionException;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.EntryReadException;
import com.bridelin.storageServer.api.ReportNotSupportedException;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.VCR;
import com.bridelin.webdav.VHR;
import com.bridelin.webdav.WebdavRequestImpl;
import com.bridelin.webdav.WebdavResource;
import com.bridelin.webdav.WebdavResponse;
import com.bridelin.webdav.WebdavStatusImpl;
import com.bridelin.webdav.dasl.DaslResultSetImpl;
import com.bridelin.webdav.xml.PropfindResponse;
import com.bridelin.webdav.xml.ReportDocHandler;

import java.util.Vector;

public class VTreeReportImpl implements Report
  {
  private ReportDocHandler m_docHandler;
  private SinglePropElementParserImpl m_parser;
  
  static 
    {
    ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/webdav/xml/report/VTreeReportImpl.java,v 51.1 2005/11/17 22:43:48 devone Exp $");
    }
  
  public VTreeReportImpl(ReportDocHandler p_docHandler)
    {
    m_docHandler = p_docHandler;
    m_parser = (SinglePropElementParserImpl)m_docHandler.getParser();
    }
    
  public String getName()
    {
    return "version-tree";
    }
  
  /**
  * Execute a version-tree report
  */
  
  public void doReport(BridelinServletContext p_context, WebdavRequestImpl p_wdReq, WebdavStatusImpl p_status, String p_depthHeader) throws BridelinException {
        // The propfind type is read from the same parser object viewed as an
        // AllpropElementParserImpl, and both queries below receive it.
        String l_propfindType = ((AllpropElementParserImpl) m_parser).getPropfindType();
        int l_depth;

        try {
            // A missing Depth header counts as "0"; an unparseable one is rethrown as a
            // PlugInException.
            l_depth = WebdavUtil.getDepthCode(p_depthHeader == null ? "0" : p_depthHeader);
        } catch (InternalException l_ie) {
            throw new PlugInException("Invalid depth header");
        }

        if (m_docHandler == null) {
            p_status.doError(p_context,500,null);
            XSSLog.log(31, "VTreeReportImpl:99", "No doc handler found");
            return;
        }
        
        // Principal URLs are rejected before any query runs.
        if (p_wdReq.isPrincipalRequest()) {
            throw new ReportNotSupportedException(p_context);
        }
        
        // At this point, we use l_propList instead of m_docHandler.getPropList()
        Vector l_propList = new Vector();
        if (m_parser != null) {
			// This replaces the empty vector with the parser's list, which stays null if the body
			// held no property elements inside a prop.
			l_propList = m_parser.getPropList();
		}

        VirtualServer l_vServer = p_wdReq.getRequestVirtualServer();
        // Passed to PropfindResponse.print, and set only when the found file is revisionable.
        boolean l_bExpandRevisions = false;
        
        WebdavResource l_resource = WebdavResource.getWebdavResource(l_vServer, p_wdReq.getRequestFullPath(), false, p_context);
		// A resource that is not constructed is allowed only at depth 0.
		if (!l_resource.isConstructed() && l_depth != 0) {
			throw new VersionException(7, p_context);    
		}
        // Only a VHR or VCR is accepted
		if ( l_resource instanceof VHR || l_resource instanceof VCR ) {
        DaslResultSetImpl l_daslRes = DaslQuery.executeQuery(l_vServer, p_wdReq.getRequestFullPath(), l_depth, new Vector(0), p_context, true, l_propfindType, l_propList);
        
        if (l_daslRes.getQueryResultSize() == 0) {
            // It is legal to call getWebdavResource on a nonconstructed versionhistory or version,
            // so if we get this far, the URL points to something that is not versioned.
            // Check access, and if we pass, re-run the query, otherwise, EntryReadException
            DirectoryEntry l_dirent = (DirectoryEntry) l_resource.getEntry();
            // An empty result with no directory entry behind the path becomes a 404.
            if (l_dirent == null) {
                p_status.doError(p_context, 404, null);
                return;
            } else if (!p_context.isEntryReadable(l_dirent)) {
                throw new EntryReadException(l_vServer, p_wdReq.getRequestFullPath(), p_context);
            } else {
				// re-run query since it may have actually worked the second time around
				l_daslRes = DaslQuery.executeQuery(l_vServer, p_wdReq.getRequestFullPath(), l_depth, new Vector(0), p_context, true, l_propfindType, l_propList);
				// A second empty result is treated as a read failure, the same as failing the
				// access check.
				if (l_daslRes.getQueryResultSize() == 0) {
                    throw new EntryReadException(l_vServer, p_wdReq.getRequestFullPath(), p_context);
				} 
            }
        } if (l_daslRes.getQueryResultSize() != 1) {
			throw new VersionException(7, p_context);
        } else {
            DirectoryEntry l_dirent = (DirectoryEntry)l_daslRes.getFirstFileSystemEntry();
            // Only a File entry can be reported; any other entry type falls to the
            // VersionException below.
            if( l_dirent instanceof File ) {
                File l_file = (File)l_dirent;
                if (l_file.isRevisionable()) {
                    l_bExpandRevisions = true;
                }
                // For version target
                if (l_resource instanceof VCR) { // check to see if this is a VCR in disguise (checked out in place)
                    if (l_file.isCheckedOutInPlace()) {
                        int[] l_rgVersions = null;
                        l_rgVersions = l_file.getFileVersionIDs();
                        // For a VCR checked out in place, the file's version target is set to the
                        // element at index 1 of its version ID array before printing.
                        l_file.setFileVersionTarget(l_rgVersions[1]);
                    }
                }
                WebdavResponse l_wdRes = new WebdavResponse(p_status, p_wdReq, p_context);
                // The response wraps the status, request and context, and print writes the single
                // query result with revision expansion set by the flag above.
                PropfindResponse.print(p_wdReq, l_wdRes, l_daslRes, l_bExpandRevisions);
            } else {
				throw new VersionException(7, p_context); 
            }
        }
        
	} else {
		// Resources that are neither VHR nor VCR are refused.
		throw new VersionException(7, p_context); 
        }

        return;
    }


    /**
     * Outside this class, instances can be made only through the public constructor, which sets
     * both fields.
     */
    private VTreeReportImpl() {
    }    
}
