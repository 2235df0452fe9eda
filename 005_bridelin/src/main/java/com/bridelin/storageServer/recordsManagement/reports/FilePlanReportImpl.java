/*
 * Builds a file plan report over DASL search results. getColumns fixes the column list: seven file
 * columns, then the property names of the record category, record folder, record and email record
 * document classes on the virtual server, then four permission columns. getColumnValue fills each
 * cell, computing the record type and permission cells here and sending every other column to the
 * parent report. A permission cell lists the display names of principals whose access control
 * entries grant the chosen right. The caller's security manager may be swapped for the admin one
 * while the entries are read, and it is put back afterwards.
 */
package com.bridelin.storageServer.recordsManagement.reports;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.MessageBundleFactory;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.PrincipalUtil;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.classification.DocumentClass;
import com.bridelin.storageServer.api.classification.properties.DocumentClassProperty;
import com.bridelin.storageServer.api.recordsManagement.records5015.RecordsManager5015;
import com.bridelin.storageServer.api.recordsManagement.reports.FilePlanReport;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.storageServer.recordsManagement.RecordsManagementUtil;
import com.bridelin.storageServer.security.api.FileSystemAdminSecurityManager;
import com.bridelin.storageServer.security.api.FileSystemSecurityManager6;

import java.util.ArrayList;

public class FilePlanReportImpl
    extends DaslReportImpl
    implements FilePlanReport
{


/**
 * Registers this class's identifier string with ClassVersionCache once, when the class is loaded.
 */
static
    {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/recordsManagement/reports/FilePlanReportImpl.java#18 $");
    }
    
    /**
     * Permission selectors passed to getFormattedPermissions; each one picks which access check on
     * an entry must be true.
     */
    private static final String READ = "READ";
    private static final String WRITE = "WRITE";
    private static final String DELETE = "DELETE";
    private static final String ADMINISTER = "ADMINISTER";
    
    /**
     * Column names this class answers itself in getColumnValue; any other column name falls
     * through to the parent.
     */
    private static final String RECORD5015TYPE = "RECORD5015TYPE";
    private static final String READ_PERMISSION = "READ_PERMISSION";
    private static final String WRITE_PERMISSION = "WRITE_PERMISSION";
    private static final String DELETE_PERMISSION = "DELETE_PERMISSION";
    private static final String ADMINISTER_PERMISSION = "ADMINISTER_PERMISSION";
    
    
    
    public FilePlanReportImpl(String p_name, VirtualServer p_vServer)
        throws BridelinException
        {
        super(p_name, p_vServer);
        }

    /**
     * The list order is the display order: fixed file columns first, then document class
     * properties, then the four permission columns last.
     */
    public String[] getColumns(Context p_context)
    throws BridelinException
    {
        // store as a arrayList and convert to array for return
        ArrayList l_cols = new ArrayList();
        
        l_cols.add("FILE");
        l_cols.add(FilePlanReportImpl.RECORD5015TYPE);
        l_cols.add("FILE_SIZE");
        l_cols.add("CREATION_DATE");
        l_cols.add("LAST_MODIFIED");
        
        l_cols.add("CREATED_BY");
        l_cols.add("LAST_MODIFIED_BY");
        
        VirtualServer l_vServer = getVirtualServer();
        
        // get the record category properties from the Document class on this VS
        DocumentClass l_docClassRecordCatg = RecordsManager5015.getRecordCategoryDocumentClass(l_vServer,p_context);
        DocumentClassProperty[] l_propsRecordCatg = l_docClassRecordCatg.getDocumentClassProperties();
        // Category properties are added without a duplicate check, so a property name equal to a
        // fixed column would appear twice.
        for (int i = 0; i < l_propsRecordCatg.length; i++ )
            {
            l_cols.add(l_propsRecordCatg[i].getDefinition(p_context).getPropertyName());
            }
        
        // get the record folder properties from the Document class on this VS
        DocumentClass l_docClassRecordFolder = RecordsManager5015.getRecordFolderDocumentClass(l_vServer,p_context);
        DocumentClassProperty[] l_propsRecordFolder = l_docClassRecordFolder.getDocumentClassProperties();
        for (int i = 0; i < l_propsRecordFolder.length; i++ )
            {
            String l_propStr = l_propsRecordFolder[i].getDefinition(p_context).getPropertyName();
            // Names already present from the fixed columns or an earlier class are skipped, so a
            // property shared by several classes yields one column at its first position.
            if (!l_cols.contains(l_propStr))
                {
                l_cols.add(l_propStr);
                }
            }
        
        // get the record properties from the Document class on this VS
        DocumentClass l_docClassRecord = RecordsManager5015.getRecordDocumentClass(l_vServer,p_context);
        DocumentClassProperty[] l_propsRecord = l_docClassRecord.getDocumentClassProperties();
        for (int i = 0; i < l_propsRecord.length; i++ )
            {
            String l_propStr = l_propsRecord[i].getDefinition(p_context).getPropertyName();
            if (!l_cols.contains(l_propStr))
                {
                l_cols.add(l_propStr);
                }
            }
        
        // get the email record properties from the Document class on this VS
        DocumentClass l_docClassEmailRecord = RecordsManager5015.getEmailRecordDocumentClass(l_vServer,p_context);
        DocumentClassProperty[] l_propsEmailRecord = l_docClassEmailRecord.getDocumentClassProperties();
        for (int i = 0; i < l_propsEmailRecord.length; i++ )
            {
            String l_propStr = l_propsEmailRecord[i].getDefinition(p_context).getPropertyName();
            if (!l_cols.contains(l_propStr))
                {
                l_cols.add(l_propStr);
                }
            }
        
        l_cols.add(FilePlanReportImpl.READ_PERMISSION);
        l_cols.add(FilePlanReportImpl.WRITE_PERMISSION);
        l_cols.add(FilePlanReportImpl.DELETE_PERMISSION);
        l_cols.add(FilePlanReportImpl.ADMINISTER_PERMISSION);

        // Passing a zero-length typed array makes toArray return a String[] sized to the list, so
        // the cast succeeds.
        String[] l_str = new String[0];
        return (String[]) l_cols.toArray(l_str);
    }
    
    // handles the record type and permission columns; everything else goes to the parent class
    protected String getColumnValue(FileSystemEntry p_entry, String p_colName, Context p_context)
    throws BridelinException
    {
        // The bundle is looked up for the user's language on every cell, and a missing bundle
        // fails the call with a StorageServerException, even for columns the parent would handle.
        String l_langCode = p_context.getContextUser().getLanguageCode();
        MessageBundle l_msgBun = MessageBundleFactory.getMessageBundle("com.bridelin.storageServer.messages.Common", l_langCode);
        if (l_msgBun == null)
            {
            throw new StorageServerException("DaslReportImpl:328",p_context);
            }
        if (FilePlanReportImpl.RECORD5015TYPE.equals(p_colName))
            {
            // The entry's records management object type string is used as the message key, so the
            // cell shows its localized label.
            return l_msgBun.getString(getRecord5015ObjectType(p_entry));
            }
        else if (FilePlanReportImpl.READ_PERMISSION.equals(p_colName))
            {
            return getFormattedPermissions(p_entry, FilePlanReportImpl.READ,p_context);
            }
        else if (FilePlanReportImpl.WRITE_PERMISSION.equals(p_colName))
            {
            return getFormattedPermissions(p_entry, FilePlanReportImpl.WRITE,p_context);
            }
        else if (FilePlanReportImpl.DELETE_PERMISSION.equals(p_colName))
            {
            return getFormattedPermissions(p_entry, FilePlanReportImpl.DELETE,p_context);
            }
        else if (FilePlanReportImpl.ADMINISTER_PERMISSION.equals(p_colName))
            {
            return getFormattedPermissions(p_entry, FilePlanReportImpl.ADMINISTER,p_context);
            }
        else
            {
            // else just call the parent class implemenation
            return super.getColumnValue(p_entry,p_colName, p_context);
            }
    }

    /**
     * Returns an empty where clause, so unlike the record category report this report adds no
     * document class filter of its own.
     */
    protected String getWhereClauseDasl()
    {
        return "";
    }
    
    
    private String getRecord5015ObjectType(FileSystemEntry p_entry)
    throws BridelinException
    {
        return RecordsManagementUtil.getRMObjectType(p_entry);
    }
    
    /**
     * Returns the display names of principals whose entries grant p_permission, joined by ", "; an
     * entry with no access entries, or none that match, gives "".
     */
    private String getFormattedPermissions(FileSystemEntry p_entry, String p_permission, Context pContext)
    throws BridelinException
    {
        String l_delim = ", ";
        StringBuffer l_strbuf = new StringBuffer();
        
        // Kept so the finally block can restore the caller's security manager even if reading the
        // entries throws.
        FileSystemSecurityManager6 l_securityManager = pContext.getContextFileSystemSecurityManager6(); 
        try
        {
        // When the bypass is on, the admin security manager is installed so the entries can be
        // read regardless of the caller's own rights.
        if (getReadPermissionBypass(pContext))
            {
            pContext.setFileSystemSecurityManager6(FileSystemAdminSecurityManager.getInstance());
            }
        // loop through the accesses and gather the array
        AccessControlEntry[] l_accesses = p_entry.getPrincipalAccessControlEntries();
        // A null array is treated like an empty one and leaves the buffer empty.
        if (l_accesses != null )
            {
            for (int i = 0; i < l_accesses.length; i++)
                {
                // Only the check paired with p_permission counts; a selector other than the four
                // constants matches nothing.
                if (
                    (FilePlanReportImpl.READ.equals(p_permission) && l_accesses[i].isReadable())
                    || (FilePlanReportImpl.WRITE.equals(p_permission) && l_accesses[i].isWriteable())
                    || (FilePlanReportImpl.DELETE.equals(p_permission) && l_accesses[i].isDeleteable())
                    || (FilePlanReportImpl.ADMINISTER.equals(p_permission) && l_accesses[i].isPermissionable())
                  )
                    {
                    // The entry owner's principal ID is passed to the display-name lookup along
                    // with the entry's own principal ID.
                    l_strbuf.append(PrincipalUtil.getPrincipalIDDisplayName(l_accesses[i].getPrincipalID(),p_entry.getEntryOwnerPrincipalID(),pContext));
                    l_strbuf.append(l_delim);
                    }
                }
            }
        }
        finally
        {
        // Restores the saved manager so the swap never outlives this call.
        pContext.setFileSystemSecurityManager6(l_securityManager);
        }
    
        // Every name is followed by the delimiter, so the last two characters are cut: "P1, P2, "
        // has length 8 and becomes its first 6 characters, "P1, P2".
        if (l_strbuf.length() >= l_delim.length())
            {
            return l_strbuf.substring(0, (l_strbuf.length()-l_delim.length()));
            }
        else
            {
            return "";
            }
    }
}
