/*
 * Reports the DAV checked-out property as an href to a file's latest version, and defines how DASL
 * tests whether the property exists. getValue takes one of two paths: a VCR resource that is
 * checked out in place, or a Version that is a checked-out working resource. Every other state
 * reads as empty. Both paths resolve the file entry's latest version and format it with the
 * resource's servlet prefix, and storage failures are logged and also give an empty value.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.common.properties.sql.DaslSql;
import com.bridelin.fileSystem.File;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.RevisionNotFoundException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.FileResource;
import com.bridelin.webdav.VCR;
import com.bridelin.webdav.Version;
import com.bridelin.webdav.dasl.DaslSqlConstructor;

import java.text.ParseException;

/**
 * DAV:checked-out property.
 */
public class CheckedOutProperty extends WebdavPropertyImpl {
    /**
     * Shared definition passed to the superclass constructor of every instance.
     */
    public static final PropertyDefinitionImpl CHECKED_OUT = new CheckedOutDefinition();
    
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/CheckedOutProperty.java#24 $");
    } 

    public CheckedOutProperty( FileResource p_file ) {
        super( CHECKED_OUT, p_file );
    }
    
    public String getValue() {
        try {
            // First path: an in-place checkout on a VCR resource points at the file's latest
            // version.
            if(((FileResource)m_resource).isCheckedOutInPlace() && 
                    m_resource instanceof VCR) {
                File l_file = (File)m_resource.getEntry();
                
                Version l_version =  Version.getWebdavVersion(l_file, 
                        l_file.getLatestFileVersion());
                return WebdavUtil.getVersionHrefElement(l_version, 
                        m_resource.getServletOutPrefix());
            }
            
            // Second path needs all three conditions: checked out, a Version instance, and a
            // working resource. Failing any one of them returns empty.
            if(!((FileResource)m_resource).isCheckedOut() || 
                    !(m_resource instanceof Version) ||
                    !((FileResource)m_resource).isWorkingResource()) {
                return "";
            }
            File l_file = (File)m_resource.getEntry();
            Version l_version =  Version.getWebdavVersion(l_file, 
                    l_file.getLatestFileVersion());
            return WebdavUtil.getVersionHrefElement(l_version, 
                    m_resource.getServletOutPrefix());
            
        } catch(StorageServerException l_sse) {
            // Storage errors are logged at level 10 and reported as an empty value instead of
            // failing the property read.
            XSSLog.logException(10, "CheckedOutProperty:64", "Error getting value", l_sse);
            return "";
        } catch(InvalidRequestException l_ire) {
            XSSLog.logException(10, "CheckedOutProperty:66", "Error getting value", l_ire);
            return "";
        } catch(RevisionNotFoundException l_rnfe) {
            XSSLog.logException(10, "CheckedOutProperty:70", "Error getting value", l_rnfe);
            return "";
        }      
    }
    
    private static class CheckedOutDefinition extends PropertyDefinitionImpl {

        public CheckedOutDefinition() {
            super(new PropertyID(Namespace.findDavNamespace(), "checked-out"),
                    0, 
                    true, false, false);
        }
        
        /**
         * Same search restriction as checked-in: only file-type, revisionable rows count as
         * defined. No join counter is taken, so the incoming operator id is returned.
         */
        public Integer isDefinedSql(DaslSql p_daslSql, DaslSqlConstructor p_sqlConstr, 
                Integer p_operatorId)
            throws ParseException {
            p_sqlConstr.getWhere().append("XF.FILE_TYPE_CODE = 'F' ");
            p_sqlConstr.getWhere().append("AND XF.REVISIONABLE_FLAG = 'Y' ");
            return p_operatorId;
        }
    }
}
