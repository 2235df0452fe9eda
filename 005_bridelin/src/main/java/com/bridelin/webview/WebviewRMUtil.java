package com.bridelin.webview;

import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.recordsManagement.RecordsManagementUtil;

/**
 * Records management checks used by the webview.
 */
public class WebviewRMUtil
{
    /**
     * True if the entry lies in the records management space of its virtual server. A failing
     * check is logged and taken as false.
     */
    public static boolean isRecordManagementSpace(FileSystemEntry p_entry)
    {
        try
        {
            // A null entry gives false without calling RecordsManagementUtil.
            return p_entry != null && RecordsManagementUtil.isInRMSpace(p_entry);
        }
        catch (BridelinException l_xe)
        {
            WebviewUtil.log("WebviewRMUtil:25", "Error checking records management space", l_xe);
            // Taken as false, so the entry is treated as lying outside the records management
            // space.
            return false;
        }
    }

    private WebviewRMUtil() { }
}
