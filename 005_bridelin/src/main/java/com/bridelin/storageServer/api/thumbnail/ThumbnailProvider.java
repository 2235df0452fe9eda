package com.bridelin.storageServer.api.thumbnail;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.exec.ExecWrapper;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.CompatibilityCheckable;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.XSSLog;

import java.io.File;
import java.io.InputStream;

/**
 * A base class for creation of user defined thumbnail providers. A Bridelin WebFS installation may switch between several thumbnails providers based on the
 * configuration. The thumbnail providers are also "chained" when generating the thumbnails.
 * 
 */
public abstract class ThumbnailProvider
        implements CompatibilityCheckable
{
    /**
     * Override to implement the thumbnail generation logic. Subclasses should implement this method for the conversion.
     * 
     * @param p_fileSystemFile File for which thumbnail is being generated
     * @param p_desiredSize Size of thumbnail image to generate
     * @param p_ctx Current context
     * @return Stream containing generated thumbnail, or null
     * @throws BridelinException Can be thrown to stop further processing of the thumbnail "chain" request
     */
    public abstract InputStream generateThumbnail(FileSystemEntry p_fileSystemFile, FileSystemEntry.ThumbnailSize p_desiredSize, Context p_ctx)
            throws BridelinException;

    /**
     * Override to implement the check whether or not the provider supports thumbnails for a given content type. e.g. PDF thumbnail provider may return
     * "true" when asked asked about the content type of "application/PDF". Used by admin console GUI to hide the thumbnail settings for those content
     * types, that no providers will be able to do anything with.
     * 
     * @param p_contentType one of VirtualServerAttributes.XY_CONTENT_TYPE_* contents or a MIME content type google for "content type list" .
     * @return A boolean flag indicating whether or not the provider supports a given type. False by default.
     */
    public boolean supportsContentType(String p_contentType)
    {
        // Defaults to false so a subclass that does not override this hides the settings for every
        // content type.
        return false;
    }

    /**
     * Override to implement the check whether or not the provider supports thumbnails for a given file extension. e.g. PDF thumbnail provider may return
     * "true" when asked asked about the content type for "pdf". Used by admin console GUI to hide the thumbnail settings for those extensions, that no
     * providers will be able to do anything with.
     * 
     * @param p_extension one of VirtualServerAttributes.XY_FILE_EXTENSION_* contents or a MIME content type google for "content type list" .
     * @return A boolean flag indicating whether or not the provider supports a given type. False by default.
     */
    public boolean supportsExtension(String p_extension)
    {
        return false;
    }

    /**
     * Override to return a temporary directory on disk. The directory will be treated as temporary and utilized by one of the plug-in tasks (test only).
     * Cannot return "null" or an exception will occur.
     */
    public abstract File getTemporaryDirectory()
            throws BridelinException;

    /**
     * A memory limit of this value means no limit.
     */
    public static final int UNLIMITED_MEMORY = 0;

    /**
     * Logs the message with the log level trace, using XSSLog.log
     * @param p_codeLocation source code reference
     * @param p_message message
     */
    public static final void logTrace(String p_codeLocation, String p_message)
    {
        // Trace output is skipped entirely unless QuickView tracing is switched on, so the message
        // is never built into the log otherwise.
        if (XSSLog.m_bQuickViewTrace)
            XSSLog.log(55, p_codeLocation, p_message);
    }

    /**
     * Logs the message with the log level warning, using XSSLog.log
     * @param p_codeLocation source code reference
     * @param p_message message
     */
    public static final void logError(String p_codeLocation, String p_message)
    {
        // Logged unconditionally, unlike logTrace, at the same level logException uses.
        XSSLog.log(56, p_codeLocation, p_message);
    }

    /**
     * Logs the message with the log level warning, using XSSLog.logException
     * @param p_codeLocation source code reference
     * @param p_message message
     * @param p_exception the exception to log
     */
    public static final void logException(String p_codeLocation, String p_message, Throwable p_exception)
    {
        XSSLog.logException(56, p_codeLocation, p_message, p_exception);
    }

    /**
     * Exec command.
     * @param p_processSpec the command line to execute
     */
    public static final ExecResultInfo execCommandLine(String[] p_processSpec, String[] p_env, String p_workingDir, long p_timeout)
            throws BridelinException
    {
        // The timeout is passed through unchanged; its unit is whatever ExecWrapper.create
        // expects.
        ExecWrapper launch = ExecWrapper.create(p_processSpec, p_env, p_workingDir, p_timeout);
        try
        {
            launch.run();
            // Output is collected only after run() returns, so the result reflects the finished
            // process.
            return new ExecResultInfo(launch.getStdOut(), launch.getStdErr(), launch.getReturnValue());
        }
        catch (Exception ex)
        {
            // Any failure from run or the getters is wrapped in a PlugInException, so callers only
            // need to handle BridelinException.
            throw new PlugInException("ThumbnailProvider:164 An error has occured while executing command line.", ex);
        }
    }

    /**
    
     * Actually does nothing now. All core code versions are compatible.
    
     */
    public boolean checkWfsVersionCompatibility(int p_success, int p_failure, int p_partialFailure, int p_executiontimeout)
    {
        // Accepts every combination of counts, so this provider never reports itself incompatible.
        return true;
    }

    /** 
     * For external thumbnail generators (well, actually for any). Sets limits on execution.
     * @param p_maxMemoryInMB Maximal memory allowed for execution. Default 100. 
     * @param p_maxTimeInSec Maximum time allowed for execution. Default 1 minute.
     */
    public void setExecutionLimits(int p_maxMemoryInMB, int p_maxTimeInSec)
    {
        // Values are stored as given with no range check; zero memory matches UNLIMITED_MEMORY.
        m_maxMemory = p_maxMemoryInMB;
        m_maxTime = p_maxTimeInSec;
    }

    protected int getMaxMemoryInMB()
    {
        return m_maxMemory;
    }

    protected int getMaxTimeInSeconds()
    {
        return m_maxTime;
    }

    private int m_maxMemory = 100;
    /**
     * Read once per instance at construction, falling back to 60 seconds when the runtime property
     * is absent.
     */
    private int m_maxTime = RuntimeProperties.getInstance().getIntegerValue("ThumbnailProvider.maxRuntimeSeconds", 60);

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/thumbnail/ThumbnailProvider.java#13 $");
    }

}
