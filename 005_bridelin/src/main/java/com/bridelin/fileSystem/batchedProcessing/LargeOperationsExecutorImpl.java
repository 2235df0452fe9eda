/*
 * Entry points for large operations: permission changes over a directory tree, and archiving of
 * entries into a zip. Both methods copy the user, properties and config data out of the caller's
 * context, clean that context up, and then give the copies to the worker,
 * BatchedFileSystemOperator or ZipCreator. The worker's result becomes the LargeOperationResult. A
 * failed cleanup is returned as a failure result rather than thrown. modifyPermissions skips all
 * of this when the definition holds no access control entry changes.
 */
package com.bridelin.fileSystem.batchedProcessing;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.batchedProcessing.LargeOperationResult;
import com.bridelin.storageServer.api.batchedProcessing.LargeOperationsExecutor;
import com.bridelin.storageServer.api.batchedProcessing.PermissionChangeDefinition;
import com.bridelin.storageServer.api.batchedProcessing.ZipOutput;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;
import com.bridelin.storageServer.download.ZipCreator;
import com.bridelin.storageServer.permissions.batched.AccessControlEntryOperation;
import com.bridelin.storageServer.permissions.batched.PermissionChangeDefinitionImpl;

import java.util.List;
import java.util.Properties;

public class LargeOperationsExecutorImpl
implements LargeOperationsExecutor
{


        @Override
        public PermissionChangeDefinition createEmptyPermissionChangeDefinition(PermissionChangeDefinition.CHANGE_TYPE p_changeType)
        {
                // The returned definition is a PermissionChangeDefinitionImpl, the type
                // modifyPermissions casts its argument to.
                return new PermissionChangeDefinitionImpl(p_changeType);
        }




        @Override
        public LargeOperationResult modifyPermissions(PermissionChangeDefinition p_changeContainer,
                        String p_directoryName,
                        VirtualServer p_server,
                        boolean p_allowGrantRead,
                        boolean p_ignorePermissionErrors,
                        Context p_context)
        throws BridelinException
        {

                // Checked first, so a null context is rejected even when there are no changes to
                // apply.
                if (p_context == null)
                {
                        throw new IllegalArgumentException("Received null parameter p_context");
                }

                // The cast requires a PermissionChangeDefinitionImpl, e.g. one from
                // createEmptyPermissionChangeDefinition; any other implementation throws
                // ClassCastException here.
                if (((PermissionChangeDefinitionImpl) p_changeContainer).getAccessControlEntryChanges().size() > 0)
                {

                        // The user, properties and config data are read before the cleanup below,
                        // because the operator is built from these copies after the context is
                        // gone.
                        UserBase l_user = p_context.getContextUser();

                        Properties l_userProperties = p_context.getProperties();

                        ContextConfigData l_contextConfigData = p_context.getContextConfigData();



                        try
                        {
                                //the operator works with its own contexts built from the data copied above,
                                //so the passed context is cleaned up and no longer used
                                BatchedProcessingUtils.checkAndCleanupContext(p_context);

                                p_context = null;
                        }
                        catch (StorageServerException p_sse)
                        {
                                // A failed cleanup ends the call with a failure result built from
                                // the exception; nothing is locked or changed at this point.
                                return BatchedProcessingUtils.createFailureResultAndLogTrace(p_sse, "", "LargeOperationsExecutorImpl:82", "Cleanup of context failed.", false);
                        }



                        AccessControlEntryOperation l_operation = new AccessControlEntryOperation(p_changeContainer.getChangeType(),
                                        ((PermissionChangeDefinitionImpl) p_changeContainer).getAccessControlEntryChanges(),
                                        p_allowGrantRead,
                                        p_ignorePermissionErrors);



                        // The operation runs with the ALWAYS_COMMIT policy on files and folders.
                        // FILES_AND_FOLDERS is also the only target type that
                        // FindableEntriesFilter accepts.
                        BatchedOperationConfig l_operationConfig = new BatchedOperationConfig(l_operation,
                                        BatchedFileSystemOperator.CommitPolicy.ALWAYS_COMMIT,
                                        BatchedFileSystemOperator.TargetEntryType.FILES_AND_FOLDERS);



                        // By default the run fails if it finds any lock other than the caller's
                        // own. When permission errors are to be ignored, LOCK_WITHOUT_FAIL is used
                        // instead.
                        BatchedFileSystemOperator.LockingPolicy l_lockingPolicy = BatchedFileSystemOperator.LockingPolicy.LOCK_WITH_FAIL_ON_ALL_BUT_OWN_LOCK_FOUND;

                        if (p_ignorePermissionErrors)
                        {
                                l_lockingPolicy = BatchedFileSystemOperator.LockingPolicy.LOCK_WITHOUT_FAIL;
                        }



                        BatchedFileSystemOperator l_operator = new BatchedFileSystemOperator(l_operationConfig,
                                        p_directoryName,
                                        p_server,
                                        l_user,
                                        l_userProperties,
                                        l_contextConfigData,
                                        l_lockingPolicy,
                                        6);


                        // The operator's internal OperationResult is converted into the API
                        // result, together with the entries the operation recorded as failed.
                        OperationResult l_result = l_operator.doOperation();
                        return BatchedProcessingUtils.createApiResult(l_result, l_operation.getFailedEntries());
                }
                else
                {
                        // With nothing to apply, the context is left as it is and a success result
                        // is returned without starting an operator.
                        return BatchedProcessingUtils.createSuccessResult(false, false);
                }
        }


        @Override
        public LargeOperationResult archiveDirectoryEntries(List<String> p_actionEntries,
                        String p_workingDir, VirtualServer p_virtualServer,
                        String p_archiveEncoding,
                        ZipOutput p_zipOutput,
                        Context p_context)
        {
                // Unlike modifyPermissions, this method declares no checked exception, and a null
                // context is the only argument it rejects.
                if (p_context == null)
                {
                        throw new IllegalArgumentException("Received null parameter p_context");
                }

                // As in modifyPermissions, the context data is copied before the cleanup, because
                // ZipCreator receives only these copies.
                UserBase l_user = p_context.getContextUser();

                Properties l_userProperties = p_context.getProperties();

                ContextConfigData l_contextConfigData = p_context.getContextConfigData();



                try
                {
                        //the archiving works with its own contexts built from the data copied above,
                        //so the passed context is cleaned up and no longer used
                        BatchedProcessingUtils.checkAndCleanupContext(p_context);

                        p_context = null;
                }
                catch (StorageServerException p_sse)
                {
                        return BatchedProcessingUtils.createFailureResultAndLogTrace(p_sse, "", "LargeOperationsExecutorImpl:107", "Cleanup of context failed.", false);
                }


                // ZipCreator's result is returned unchanged.
                return ZipCreator.archiveDirectoryEntries(p_actionEntries,
                                p_workingDir,
                                p_virtualServer,
                                p_archiveEncoding,
                                p_zipOutput,
                                l_user,
                                l_userProperties,
                                l_contextConfigData);
        }


        static
        {
                ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/batchedProcessing/LargeOperationsExecutorImpl.java#13 $");
        }
}
