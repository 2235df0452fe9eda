package com.bridelin.storageServer.admin;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.StorageFilter;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.admin.api.Parameter;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.ModificationCollisionException;
import com.bridelin.storageServer.api.ParameterValueUnchangedException;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.BooleanPropertyInfo;
import com.bridelin.storageServer.properties.api.PropertyInfos;
import com.bridelin.storageServer.threadconfig.ThreadConfigConstraintViolatedException;
import com.bridelin.storageServer.threadconfig.ThreadConfigurationBatchImpl;
import com.bridelin.storageServer.threadconfig.ThreadConfigurationImpl;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import javax.servlet.http.HttpServletRequest;

public class AdminReqHandler
{
    private String m_returnMsg                  = "";

    /**
     * Changes the values of the File Retention Period ( Days ) and
     * Default Due In Days ( Days ) workflow parameters
     *
     * @param p_req Request from the calling jsp
     * @param p_context Context of Invoker
     *
     * @throws AdminInputException
     * @throws StorageServerException
     * @throws BridelinException
     */
    public void modifyWorkflowParameters( HttpServletRequest p_req, Context p_context ) throws StorageServerException, AdminInputException, BridelinException
    {
        // Only the literal "NEVER" selects never-delete; a missing toggle defaults to "FALSE", so
        // the day count field is read instead.
        boolean l_deleteDaysNever = ( ServletUtil.getStringParameter(p_req, "WORKFLOW_FILE_RETENTION_DAYS_TOGGLE", "FALSE").equalsIgnoreCase("NEVER") ); // User has selected the "NEVER" radio button
        int l_deleteDays = -1;
        if ( l_deleteDaysNever )
        {
            // -1 is the stored sentinel for never deleting workflow files; a valid count is
            // therefore zero or more.
            l_deleteDays = -1; // NEVER selected; -1 denotes NEVER delete the submitted file for a workflow
        }
        else
        {
            // A missing or unparsable field falls back to -1, which is rejected along with any
            // other negative number, so never-delete can only be chosen through the toggle.
            l_deleteDays = ServletUtil.getIntParameter( p_req, "WORKFLOW_FILE_RETENTION_DAYS", -1 );
            if ( l_deleteDays == -1 || l_deleteDays < 0 )
            {
                throw new AdminInputException("AdminReqHandler:4000", "XM_WORKFLOW_FILE_RETENTION_INVALID", p_context);
            }
        }
        // The due-in value is not range checked, so a missing field stores -1.
        int l_dueInDays = ServletUtil.getIntParameter( p_req, "WORKFLOW_DEFAULT_DUE_IN_DAYS", -1 );

        // Retention is written before due-in days; if the second write fails, the first has
        // already been applied.
        Parameter l_paramFileRetention = Parameters.getGlobalParameter( Parameters.WORKFLOW_FILE_RETENTION );
        l_paramFileRetention.setParameterValue( Integer.toString(l_deleteDays), p_context );
        
        Parameter l_paramDueInDays = Parameters.getGlobalParameter( Parameters.WORKFLOW_DEFAULT_DUE_IN_DAYS );
        l_paramDueInDays.setParameterValue( Integer.toString(l_dueInDays), p_context );
        m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "XM_WORKFLOW_SETTING_MODIFIED_SUCCESSFULLY");
        if ( XSSLog.m_bAdminTrace )
        {
            XSSLog.log( 35, "AdminReqHandler:4009 modifyWorkflowParameters", m_returnMsg, "By " + p_req.getRemoteAddr() );
        }
    }


   /**
    * Modifies the existing thread count configuration of the storage server
    * with the values entered by the admin.
    * 
    * @param p_req servlet request.
    * @param p_context invokers context.
    * 
    * @throws BridelinException if the configuration cannot be changed.
    * @throws AdminInputException if an entered value is not a number.
    * @throws InternalException if the entered values will violate the
    *         thread definition constraints.
    */
    private void modifyThreadCount( HttpServletRequest p_req, Context p_context ) throws BridelinException
    {
        // The parameter defaults to "", so the null check below is only a guard. An empty id means
        // no batch is built and only a "none modified" message is set.
        String l_threadId = ServletUtil.getStringParameter( p_req, "threadId", "");
        ThreadConfigurationImpl l_config = ThreadConfigurationImpl.getInstance();
        
        if( l_threadId != null && !"".equals(l_threadId) )
        {
            ThreadConfigurationBatchImpl l_batch = l_config.createNewConfigurationBatch( l_threadId );
            
            ServerGroup[] l_serverGroups = ServerGroup.getAllServerGroups( p_context );
            for( int i = 0; i < l_serverGroups.length; i ++)
            {
                // Each group's count is read from a field named threadId + "_" + group name, e.g.
                // thread "T" and group "G" give "T_G".
                String l_paramName = l_threadId + "_" + l_serverGroups[i].getName();
                try
                {                   
                    // A missing field makes getParameter return null, and parseInt(null) throws
                    // NumberFormatException, so an absent count is reported the same way as a
                    // non-numeric one. Nothing is applied until every group parses.
                    l_batch.addCountForServerGroup( l_serverGroups[i].getName(), Integer.parseInt( p_req.getParameter(l_paramName) ) );
                }
                catch( NumberFormatException l_nfe )
                {
                    throw new AdminInputException("AdminReqHandler:1811", "USER_MODIFY_ENTERED_CHARS_NUM_FIELD", p_context );
                }
            }

            try
            {
                // The whole batch is applied in one call, and a constraint violation is turned
                // into a localized message that lists the violating threads and groups.
                l_config.setThreadCountForAllServerGroups( l_batch, p_context );
            }
            catch( ThreadConfigConstraintViolatedException l_tve )
            {
                String l_message = translateViolationParameters( l_tve.getViolatingThreads(), l_tve.getViolatingServerGroups(), l_tve.getViolationCodes(), p_req );
                throw new InternalException( l_message, l_tve );
            }
        }
        else
        {
            m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_PARAMETERS_NONEMODIFIED");
        }
    }
    
    /**
     * Translates the paramaters passed back by the ThreadConfigConstraintViolatedException
     * into a human readable message.
     * 
     * @param p_violatingThreads the threads which violate constraints if the new configuration is applied.
     * @param p_violatingServerGroups the server group violated by the constraint.
     * @param p_violations the constraint violation code.
     * @param p_req the servlet request.
     * @return translated and localized message.
     */
    private String translateViolationParameters( String [] p_violatingThreads, String [] p_violatingServerGroups, Integer [] p_violations, HttpServletRequest p_req )
    {
        StringBuffer l_detailedMessage = new StringBuffer();
        l_detailedMessage.append('\n');
        StringBuffer l_violatingThreads = new StringBuffer();
        // Thread names are translated for the request's language and joined with commas and no
        // spaces.
        for( int i = 0; i < p_violatingThreads.length; i++ )
        {
            l_violatingThreads.append( InternalAdminUtil.getThreadDefinition().getTranslatedThreadName(p_violatingThreads[i], p_req.getLocale().getLanguage() ) );
            if( i < p_violatingThreads.length - 1 ) l_violatingThreads.append(',');
        }
        l_detailedMessage.append(InternalAdminUtil.translateAdminString(p_req, "XM_LABEL_THREAD_VIOLATION_MESSAGE", new String[] { l_violatingThreads.toString() }));
        
        // The violation codes and server groups are parallel arrays indexed alike. Codes 1 and 2
        // name a server group, while 3 and 4 take no arguments.
        for( int i = 0; i < p_violations.length; i++ )
        {
            int l_violation = p_violations[i].intValue();
            String l_serverGroup = p_violatingServerGroups[i];
            l_detailedMessage.append('[');
            // An unrecognised code still adds "[" and a newline but no text and no closing "]".
            if( l_violation == 2 )
            {
                l_detailedMessage.append(InternalAdminUtil.translateAdminString(p_req, "XM_LABEL_THRVIOLATION_SG_FEW", new String[] { l_serverGroup }));
                l_detailedMessage.append(']');
            }
            else if( l_violation == 1 )
            {
                l_detailedMessage.append(InternalAdminUtil.translateAdminString(p_req, "XM_LABEL_THRVIOLATION_SG_MANY", new String[] { l_serverGroup }));
                l_detailedMessage.append(']');
            }
            else if( l_violation == 4 )
            {
                l_detailedMessage.append(InternalAdminUtil.translateAdminString(p_req, "XM_LABEL_THRVIOLATION_INST_FEW", new String[] {}));
                l_detailedMessage.append(']');
            }
            else if( l_violation == 3 )
            {
                l_detailedMessage.append(InternalAdminUtil.translateAdminString(p_req, "XM_LABEL_THRVIOLATION_INST_MANY", new String[] {}));
                l_detailedMessage.append(']');
            }
            l_detailedMessage.append('\n');
        }
        
        return l_detailedMessage.toString();
    }
    
    /**
     * Iterates through the children of the parent directory and resets
     * default versioning and access logging if required.
     *
     * @param p_req servlet request.
     * @param p_dir the directory to override.
     *
     * @throws AdminInputException if a concurrent modification occurs.
     * @throws AdminDirectoryChangeException if an error occurs while changing the directory
     */
    private void overrideInitialDefaultSettings( HttpServletRequest p_req, FileSystemDirectory p_dir, Context p_context ) throws BridelinException
    {
        // Both compute methods only queue actions on the traversal, and nothing is applied to the
        // directory tree until runOperation. A failure while queuing propagates as is, and only a
        // failure during the run is wrapped as AdminDirectoryChangeException.
        DirectorySearchThread l_traversal = new DirectorySearchThread();
        l_traversal.directorySearchThreadSet( p_dir, 0, p_context );
        computeDefaultVersioning( l_traversal, p_req, (DirectoryEntry) p_dir, p_context );
        computeDefaultAccessLogging( l_traversal, p_req, (DirectoryEntry) p_dir, p_context );

        try
        {
            l_traversal.runOperation();
        }
        catch( BridelinException l_e )
        {
            throw new AdminDirectoryChangeException( "XM_MESSAGE_ERROR_OVERRIDE_DEF_LOGGING_VERSIONING", l_e, p_context );
        }
    }

   /**
    * This method computes the default versioning and versioning writeable system properties
    * of the specified DirectoryEntry.
    *
    * @param p_propsTraversal the DirectorySearchThread to add the created traversal actions.
    * @param p_req servlet request.
    * @param p_dir directory to override default versioning settings of
    *
    * @throws AdminInputException if a concurrent modification occurs.
    */
    private static void computeDefaultVersioning( DirectorySearchThread p_propsTraversal, HttpServletRequest p_req, DirectoryEntry p_dir, Context p_context ) throws BridelinException
    {
        Hashtable l_defaultVersioningParamToPropValueMap = new Hashtable();
        BooleanPropertyInfo versioningInfoOn = PropertyInfos.DEFAULT_VERSIONING;
        l_defaultVersioningParamToPropValueMap.put( "ON", "true");
        BooleanPropertyInfo versioningInfoOff = PropertyInfos.DEFAULT_VERSIONING;
        l_defaultVersioningParamToPropValueMap.put( "OFF", "false");        
        String l_defaultVersioningParamValue = null;
        boolean l_defaultVersioningChange = false;
        
        Hashtable l_defaultVersioningWriteableParamToPropValueMap = new Hashtable();
        BooleanPropertyInfo writeableInfoY = PropertyInfos.DEFAULT_VERSIONING_WRITEABLE;
        l_defaultVersioningWriteableParamToPropValueMap.put( "Y", "true");
        BooleanPropertyInfo writeableInfoN = PropertyInfos.DEFAULT_VERSIONING_WRITEABLE;
        l_defaultVersioningWriteableParamToPropValueMap.put( "N", "false");
        String l_defaultVersioningWriteableParamValue = null;
        boolean l_defaultVersioningWriteableChange = false;
        boolean l_force = true;

        try
        {
            try
            {
                BooleanPropertyInfo versioningInfo = PropertyInfos.DEFAULT_VERSIONING;
                // The form default is derived from the property default, e.g. a default of "true"
                // makes "ON" the fallback. A ParameterValueUnchangedException means nothing
                // changed for this property, and a ModificationCollisionException from either
                // lookup aborts the whole computation.
                l_defaultVersioningParamValue = ServletUtil.computeParameterValue( p_req, p_dir, "forcedversioning", "true".equals(PropertyInfos.DEFAULT_VERSIONING.getDefaultValue())?"ON":"OFF", l_defaultVersioningParamToPropValueMap, PropertyInfos.DEFAULT_VERSIONING.getPropertyNamespaceName(), PropertyInfos.DEFAULT_VERSIONING.getPropertyName(), l_force );
                l_defaultVersioningChange = true;
            }
            catch( ParameterValueUnchangedException l_ignore )
            {
                l_defaultVersioningChange = false;
            }
            try
            {
                BooleanPropertyInfo writeableInfo = PropertyInfos.DEFAULT_VERSIONING_WRITEABLE;
                l_defaultVersioningWriteableParamValue = ServletUtil.computeParameterValue( p_req, p_dir, "forcedversioningwriteable", "true".equals(
                    PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getDefaultValue())?"Y":"N", l_defaultVersioningWriteableParamToPropValueMap, PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getPropertyNamespaceName(),
                    PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getPropertyName(), l_force );
                l_defaultVersioningWriteableChange = true;
            }
            catch( ParameterValueUnchangedException l_ignore )
            {
                l_defaultVersioningWriteableChange = false;
            }
        }
        catch( ModificationCollisionException l_mce )
        {
            throw new AdminInputException( "AdminReqHandler:3430", "FAILURE_DUE_TO_CONCURRENT_MODIFICATION", p_context );
        }

        // The two versioning properties are always written as a pair: if either form value differs
        // from the directory's current setting, both get a traversal action, and the unchanged one
        // is rewritten with its computed value.
        if( l_defaultVersioningChange || l_defaultVersioningWriteableChange )
        {
            l_defaultVersioningChange = true;
            l_defaultVersioningWriteableChange = true;
        }

        if( l_defaultVersioningChange )
        {
 
            // The lookup relies on computeParameterValue returning "ON" or "OFF"; any other value
            // yields null and the equals call below throws a NullPointerException.
            String l_defaultVersioningPropValue = (String)l_defaultVersioningParamToPropValueMap.get( l_defaultVersioningParamValue );
            // When the chosen value equals the property's default, the action is added with the
            // last argument true; otherwise it is added with false, so the two cases differ only
            // in that flag.
            if( l_defaultVersioningPropValue.equals( PropertyInfos.DEFAULT_VERSIONING.getDefaultValue() ) )
            {

                p_propsTraversal.addAction( PropertyInfos.DEFAULT_VERSIONING.getPropertyNamespaceName(), PropertyInfos.DEFAULT_VERSIONING.getPropertyName(), l_defaultVersioningPropValue, true );
            }
            else
            {
 
                p_propsTraversal.addAction( PropertyInfos.DEFAULT_VERSIONING.getPropertyNamespaceName(), PropertyInfos.DEFAULT_VERSIONING.getPropertyName(), l_defaultVersioningPropValue, false );
            }
        }
        if( l_defaultVersioningWriteableChange )
        {

            // The lookup relies on computeParameterValue returning "Y" or "N"; any other value
            // yields null and the equals call below throws a NullPointerException.
            String l_defaultVersioningWriteablePropValue = (String)l_defaultVersioningWriteableParamToPropValueMap.get( l_defaultVersioningWriteableParamValue );
            if( l_defaultVersioningWriteablePropValue.equals( PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getDefaultValue() ) )
            {

                p_propsTraversal.addAction( PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getPropertyNamespaceName(), PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getPropertyName(), l_defaultVersioningWriteablePropValue, true );
            }
            else
            {
                p_propsTraversal.addAction( PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getPropertyNamespaceName(), PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getPropertyName(), l_defaultVersioningWriteablePropValue, false );
            }
        }
    }

   /**
    * This method computes the default access logging and access logging writeable system properties
    * of the specified DirectoryEntry.
    *
    * @param p_propsTraversal the DirectorySearchThread to add the created traversal actions.
    * @param p_req servlet request.
    * @param p_dir directory to override default access logging settings of
    *
    * @throws AdminInputException if a concurrent modification occurs.
    */
    private static void computeDefaultAccessLogging( DirectorySearchThread p_propsTraversal, HttpServletRequest p_req, DirectoryEntry p_dir, Context p_context ) throws BridelinException
    {
        Hashtable l_defaultAccessLoggingParamToPropValueMap = new Hashtable();
        BooleanPropertyInfo loggingInfoOn = PropertyInfos.DEFAULT_ACCESS_LOGGING;
        l_defaultAccessLoggingParamToPropValueMap.put( "ON", "true");
        BooleanPropertyInfo loggingInfoOff = PropertyInfos.DEFAULT_ACCESS_LOGGING;
        l_defaultAccessLoggingParamToPropValueMap.put( "OFF", "false");
        String l_defaultAccessLoggingParamValue = null;
        boolean l_defaultAccessLoggingChange = false;

        Hashtable l_defaultAccessLoggingWriteableParamToPropValueMap = new Hashtable();
        BooleanPropertyInfo writeableInfoY = PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE;
        l_defaultAccessLoggingWriteableParamToPropValueMap.put( "Y", "true");
        BooleanPropertyInfo writeableInfoN = PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE;
        l_defaultAccessLoggingWriteableParamToPropValueMap.put( "N", "false");
        String l_defaultAccessLoggingWriteableParamValue = null;
        boolean l_defaultAccessLoggingWriteableChange = false;
        boolean l_force = true;
    
        try
        {
            try
            {
                BooleanPropertyInfo loggingInfo = PropertyInfos.DEFAULT_ACCESS_LOGGING;
                // The form default comes from the property default, mapped to "ON" or "OFF". An
                // unchanged value leaves this property untouched unless its writeable partner
                // changed.
                l_defaultAccessLoggingParamValue = ServletUtil.computeParameterValue( p_req, p_dir, "forcedaccesslogging", "true".equals(PropertyInfos.DEFAULT_ACCESS_LOGGING.getDefaultValue())?"ON":"OFF", l_defaultAccessLoggingParamToPropValueMap, PropertyInfos.DEFAULT_ACCESS_LOGGING.getPropertyNamespaceName(), PropertyInfos.DEFAULT_ACCESS_LOGGING.getPropertyName(), l_force );
                l_defaultAccessLoggingChange = true;
            }
            catch( ParameterValueUnchangedException l_ignore )
            {
                l_defaultAccessLoggingChange = false;
            }
            try
            {
                BooleanPropertyInfo writeableInfo = PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE;
                l_defaultAccessLoggingWriteableParamValue = ServletUtil.computeParameterValue( p_req, p_dir, "forcedaccessloggingwriteable", "true".equals(
                    PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE.getDefaultValue())?"Y":"N", l_defaultAccessLoggingWriteableParamToPropValueMap, PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE.getPropertyNamespaceName(),
                    PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE.getPropertyName(), l_force );
                l_defaultAccessLoggingWriteableChange = true;
            }
            catch( ParameterValueUnchangedException l_ignore )
            {
                l_defaultAccessLoggingWriteableChange = false;
            }
        }
        catch( ModificationCollisionException l_mce )
        {
            throw new AdminInputException( "AdminReqHandler:3534", "FAILURE_DUE_TO_CONCURRENT_MODIFICATION", p_context );
        }

        // The two access logging properties are always written as a pair, the same way as the
        // versioning properties: a change to either one adds actions for both.
        if( l_defaultAccessLoggingChange || l_defaultAccessLoggingWriteableChange )
        {
            l_defaultAccessLoggingChange = true;
            l_defaultAccessLoggingWriteableChange = true;
        }

        if( l_defaultAccessLoggingChange )
        {

            // The lookup relies on computeParameterValue returning "ON" or "OFF"; any other value
            // yields null and the equals call below throws.
            String l_defaultAccessLoggingPropValue = (String)l_defaultAccessLoggingParamToPropValueMap.get( l_defaultAccessLoggingParamValue );
            if( l_defaultAccessLoggingPropValue.equals( PropertyInfos.DEFAULT_ACCESS_LOGGING.getDefaultValue() ) )
            {
                p_propsTraversal.addAction( PropertyInfos.DEFAULT_ACCESS_LOGGING.getPropertyNamespaceName(), PropertyInfos.DEFAULT_ACCESS_LOGGING.getPropertyName(), l_defaultAccessLoggingPropValue, true );
            }
            else
            {
                p_propsTraversal.addAction( PropertyInfos.DEFAULT_ACCESS_LOGGING.getPropertyNamespaceName(), PropertyInfos.DEFAULT_ACCESS_LOGGING.getPropertyName(), l_defaultAccessLoggingPropValue, false );
            }
        }
        if( l_defaultAccessLoggingWriteableChange )
        {

            // The lookup relies on computeParameterValue returning "Y" or "N"; any other value
            // yields null and the equals call below throws.
            String l_defaultAccessLoggingWriteablePropValue = (String)l_defaultAccessLoggingWriteableParamToPropValueMap.get( l_defaultAccessLoggingWriteableParamValue );
            if( l_defaultAccessLoggingWriteablePropValue.equals( PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE.getDefaultValue() ) )
            {
                p_propsTraversal.addAction( PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE.getPropertyNamespaceName(), PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE.getPropertyName(), l_defaultAccessLoggingWriteablePropValue, true );
            }
            else
            {
 
                p_propsTraversal.addAction( PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE.getPropertyNamespaceName(), PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE.getPropertyName(), l_defaultAccessLoggingWriteablePropValue, false );
            }
        }
    }

   /**
    * Set the storage filter for this DocumentStore.
    *
    * @param p_docstore the DocumentStore to modify.
    * @param p_newStorageFilterClassName The classname of the new storage filter, or an empty string if no storage filter is wanted.
    * @param p_context invokers context.
    *
    * @throws BridelinException
    */
    private void setDocStoreStorageFilter( DocumentStore p_docstore, String p_newStorageFilterClassName, Context p_context ) throws BridelinException
    {
        // An absent filter is compared as "", so passing "" for a store without a filter makes no
        // change.
        StorageFilter l_docstoreFilter = p_docstore.getStorageFilter();
        String l_filterName = "";
        if( l_docstoreFilter != null )
        {
            l_filterName = l_docstoreFilter.getClass().getName();
        }

        if( !p_newStorageFilterClassName.equals( l_filterName ) )
        {
            // The filter may only be changed when canSetStorageFilter allows it; otherwise the
            // request is rejected before any class is loaded.
            if( !p_docstore.canSetStorageFilter( p_context ) )
            {
                throw new AdminInputException( "AdminReqHandler:1620", "DOCUMENTSTORE_CANT_SET_STORAGEFILTER_NOT_EMPTY", p_context );
            }

            Class l_filterClass = null;
            StorageFilter l_newFilter = null;
            if( !p_newStorageFilterClassName.equals( "" ) )
            {
                try
                {
                    // The class must be on the classpath, have an accessible no-argument
                    // constructor and implement StorageFilter. Any failure, including a
                    // ClassCastException, is reported as an invalid filter name.
                    l_filterClass = Class.forName( p_newStorageFilterClassName );
                    l_newFilter = (StorageFilter)l_filterClass.newInstance();
                }
                catch( Exception l_e )
                {
                    throw new AdminInputException( "AdminReqHandler:1615", "DOCUMENTSTORE_CANT_SET_STORAGEFILTER_NOT_VALID", new String[] {p_newStorageFilterClassName}, l_e, p_context );
                }
            }
            // A null filter here clears the store's filter when the requested name is "".
            p_docstore.setStorageFilter( l_newFilter, p_context );
        }
    }

   /**
    * This method sets the ServerGroup(s) that are managing the specified DocumentStore.
    *
    * @param p_req servlet request.
    * @param p_context invokers context.
    */
    private void setDocStoreManagement( DocumentStore p_docStore, HttpServletRequest p_req, Context p_context ) throws BridelinException
    {
        ServerGroup[] l_serverGroups = ServerGroup.getAllServerGroups( p_context );
        boolean l_isAtLeastOneChecked = false;
        for( int i=0; i<l_serverGroups.length; i++ )
        {
            // The checkbox name is "SG_" plus the HTTP-safe form of the group name, so the form
            // must encode names the same way or every group reads as unchecked ("off").
            String l_paramName =  "SG_" + ServletUtil.string2HttpSafe( l_serverGroups[i].getName() );
            String l_managesDocStore = ServletUtil.getStringParameter( p_req, l_paramName, "off" );
            boolean l_bIsManager = l_managesDocStore.equals( "on" );
            if( l_bIsManager )
            {
                l_isAtLeastOneChecked = true;
            }
            // Each group's managed store list is rebuilt as a set, so adding a store it already
            // manages or removing one it never managed leaves the list unchanged.
            DocumentStore[] l_docstores = ((ServerGroupImpl)l_serverGroups[i]).getManagedDocumentStores( p_context );
            HashSet l_docStoreSet = new HashSet( Arrays.asList( l_docstores ) );
            if( l_bIsManager )
            {
                l_docStoreSet.add( p_docStore );
            }
            else
            {
                l_docStoreSet.remove( p_docStore );
            }

            // The stored value is a comma-joined list of store names; its order follows HashSet
            // iteration and may differ from the previous value even when membership is the same.
            String l_docStoreNameString = "";
            for( Iterator l_iter = l_docStoreSet.iterator(); l_iter.hasNext(); )
            {
                String l_docStoreName = ((DocumentStore)l_iter.next()).getName();
                if( !l_docStoreNameString.equals( "" ) )
                {
                    l_docStoreNameString = l_docStoreNameString + ",";
                }
                l_docStoreNameString = l_docStoreNameString + l_docStoreName;
            }

            Parameter l_param = l_serverGroups[i].getServerGroupParameter( Parameters.STORAGE_MANAGED_DOCUMENT_STORES );
            l_param.setParameterValue( l_docStoreNameString, p_context );
            if( XSSLog.m_bAdminTrace )
            {
                XSSLog.log( 35, "AdminReqHandler:2415 setDocStoreManagement to " + l_docStoreNameString, "By " + p_req.getRemoteAddr() );
            }
        }
        // This check runs only after every group's parameter has been written, so when no box is
        // checked the store has already been removed from all groups before the exception is
        // thrown.
        if( !l_isAtLeastOneChecked )
        {
            throw new AdminInputException( "AdminReqHandler:2726", "DOCUMENTSTORE_AT_LEAST_ONE_SERVER_GROUP", p_context );
        }
    }
}
