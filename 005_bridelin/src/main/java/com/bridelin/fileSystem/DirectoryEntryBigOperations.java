package com.bridelin.fileSystem;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.batchedProcessing.BatchedOperationException;
import com.bridelin.fileSystem.batchedProcessing.ContextFreeLockFailedException;
import com.bridelin.fileSystem.batchedProcessing.TreeChangedDuringOperationException;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.admin.taskmanager.ServerTaskAgent;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;

import java.util.Properties;

/**
 * wrapper class for allowing other code to make API style calls in package com.bridelin.fileSystem
 * into offline packages.  This class is linted as its only usage is to provide access into these
 * classes and this usage case is immediately clear to the developer upon seeing the name of the
 * method called.  Specifically, by the name of this class as the calling class for these static methods and
 * more specifically by the calls not being directly run against a DirectoryEntry (the simplest way
 * to do anything in this package, and the code one should always look for first when looking to
 * do something of this sort, but which cannot be run in a separate TransactionID)
 */

public class DirectoryEntryBigOperations
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/DirectoryEntryBigOperations.java#7 $");
    }

    /**
     * Public pass-through to Lock.bigInfinityLock, letting callers outside this package take an
     * infinite-depth lock. Every argument and exception is passed on unchanged, and nothing is
     * checked or wrapped here.
     */
    public static void bigInfinityLock(String p_entryName, VirtualServer p_virtualServer,int p_operationLockID, String p_webdavOwner, int p_timeout, UserBase p_user,Properties p_prop, ContextConfigData p_contextConfigData,ServerTaskAgent p_taskAgent)
        throws BridelinException,StorageServerContextFreeException,TreeChangedDuringOperationException,ContextFreeLockFailedException,BatchedOperationException
    {
        Lock.bigInfinityLock(p_entryName, p_virtualServer, p_operationLockID, p_webdavOwner, p_timeout, p_user,p_prop, p_contextConfigData, p_taskAgent);
    }
}
