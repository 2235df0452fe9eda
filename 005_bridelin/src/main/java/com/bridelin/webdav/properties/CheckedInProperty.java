/*
 * Reports the DAV checked-in property of a file resource as an href to the file's latest version,
 * and supplies the definition that DASL searches use for it. getValue reads the resource's
 * check-out state and storage entry on each call. A file checked out in place, or any storage
 * failure, yields an empty value. The nested definition holds the property identity and limits "is
 * defined" searches to revisionable files.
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
import com.bridelin.webdav.Version;
import com.bridelin.webdav.dasl.DaslSqlConstructor;

import java.text.ParseException;

/** The {@link Namespace#DAV DAV} "checked-in" property. */
public class CheckedInProperty extends WebdavPropertyImpl {
    /**
     * One shared definition object serves every instance, and the constructor hands it to the
     * superclass.
     */
    public static final PropertyDefinitionImpl CHECKED_IN = new CheckedInDefinition();

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/CheckedInProperty.java#24 $");
    } 

    public CheckedInProperty (FileResource p_file) {
        super(CHECKED_IN, p_file);
    }
    
    public String getValue() {
        // Each of the three storage exceptions is logged and turned into an empty string, so
        // reading the property does not throw them.
        try {
            // A file checked out in place has no checked-in version to point at, so the value is
            // empty.
            if(((FileResource)m_resource).isCheckedOutInPlace()) {
                return "";
            }
            File l_file = (File)((FileResource)m_resource).getEntry();
            
            // The file's latest version is taken as the checked-in one, and its href is built with
            // the resource's servlet prefix.
            Version l_checkedInVersion =  Version.getWebdavVersion(l_file, 
                    l_file.getLatestFileVersion());
            return WebdavUtil.getVersionHrefElement(l_checkedInVersion, 
                    m_resource.getServletOutPrefix());
            
        } catch(StorageServerException l_sse) {
            XSSLog.logException(10, "CheckedOutProperty:53", "Error getting value", l_sse);
            return "";
        } catch(InvalidRequestException l_ire) {
            XSSLog.logException(10, "CheckedOutProperty:57", "Error getting value", l_ire);
            return "";
        } catch(RevisionNotFoundException l_rnfe) {
            XSSLog.logException(10, "CheckedOutProperty:60", "Error getting value", l_rnfe);
            return "";
        }      
    }
    
    private static class CheckedInDefinition extends PropertyDefinitionImpl {

        public CheckedInDefinition() {
            super(new PropertyID(Namespace.findDavNamespace(), "checked-in"),
                    0, 
                    true, false, false);
        }

        /**
         * Adds two WHERE conditions, so only rows with file type code F and revisionable flag Y
         * count as having the property. No SQL counter is drawn, so the incoming operator id is
         * returned unchanged.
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
