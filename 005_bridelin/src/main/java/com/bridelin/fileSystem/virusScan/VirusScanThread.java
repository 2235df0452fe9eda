/*
 * Runs one file through a chain of virus scanners on its own thread and reports the outcome under
 * an admin context. Each scanner returning a nonzero code replaces the result; a code of 2 ends
 * the chain, and any other nonzero code makes later scanners work on the file that scanner
 * produced. The final result goes to VirusScanInternal.scanCompleted, and a PlugInException to
 * scanFailed; the context is committed after either. A context left uncommitted because of an
 * exception is rolled back.
 */
package com.bridelin.fileSystem.virusScan;

import com.bridelin.common.VirusScanResultImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.VirusScan2;
import com.bridelin.common.api.VirusScanFile;
import com.bridelin.common.api.VirusScanResult;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.BinaryObject;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.util.XSSLog;

/**
 * This thread will actually handle doing the virus scanning.
 * Upon completion will call the @see
 * com.bridelin.fileSystem.virusScan.VirusScanInternal callback.
 */
public class VirusScanThread extends Thread {
    static {
        ClassVersionCache.addClass(
            "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/virusScan/VirusScanThread.java#27 $");
    }

    /**
     * The thread is named after the file, so p_vsFile must not be null.
     */
    public VirusScanThread(VirusScan2[] p_virusScan, VirusScanFile p_vsFile,
        String p_docstoreName, BinaryObject p_blob) {
        super(p_vsFile.getName());
        m_virusScan = p_virusScan;
        m_vsFile = p_vsFile;
        m_docstoreName = p_docstoreName;
        m_blob = p_blob;
    }

    /** @see java.lang.Thread#run() */
    @Override
    public void run() {
        Context l_context = null;

        XSSLog.registerThreadForLogging(
            ("xyVirSc_" + this.getId()));

        try {
            l_context = AdminUtil.getContextForAdmin(
                    "VirusScanOneBlob");

            // Starts as clean, so with no scanners, or all of them returning 0, the file is
            // reported clean.
            VirusScanResult l_result = VirusScanResult.fileWasClean();
            VirusScanFile l_file = m_vsFile;

            for (int i = 0; i < m_virusScan.length; i++) {
                VirusScanResult l_internalResult = m_virusScan[i].scan(l_file);

                if (((VirusScanResultImpl) l_internalResult).m_returnCode != 0) {
                    if (((VirusScanResultImpl) l_internalResult).m_returnCode == 2) {
                        l_result = l_internalResult;

                        break;
                    } else {
                        // Later scanners scan the file produced by this one.
                        l_result = l_internalResult;
                        // Requires the current file to be an InternalVirusScanFile and the result
                        // to carry m_newFile; the storage filter, blob ID and docstore name carry
                        // over to the new file.
                        l_file = new InternalVirusScanFile(((VirusScanResultImpl) l_result).m_newFile.getAbsolutePath(),
                                l_file.getStorageFilter(),
                                ((InternalVirusScanFile) l_file).getBlobID(),
                                ((InternalVirusScanFile) l_file).getDocstoreName());
                    }
                }
            }

            VirusScanInternal.scanCompleted(l_result, m_blob, m_docstoreName,
                l_context);
            l_context.commitContext();
            // Clearing the reference tells the finally block the work is committed, so it is not
            // rolled back.
            l_context = null;
        }
        catch (PlugInException p_pie) {
            try {
                // A plug-in failure is reported through scanFailed and committed like a success;
                // if that step throws, the context stays set and is rolled back below.
                VirusScanInternal.scanFailed(m_blob, l_context, m_docstoreName,
                    p_pie);
                l_context.commitContext();
                l_context = null;
            }
            catch (BridelinException l_xe) {
                XSSLog.logException(47, "VirusScanThread:54",
                    l_xe);
            }
        }
        catch (BridelinException l_xe) {
            XSSLog.logException(47, "VirusScanThread:61", l_xe);
        }
        finally {
            // Still set only when something failed after the context was obtained and before a
            // commit completed.
            if (l_context != null) {
                try {
                    l_context.rollbackContext();
                }
                catch (BridelinException l_xe) {
                    XSSLog.logException(47, "VirusScanThread:69",
                        l_xe);
                }
            }
        }
    }

    private String m_docstoreName;

    private BinaryObject m_blob;

    private VirusScan2[] m_virusScan;

    private VirusScanFile m_vsFile;
}
