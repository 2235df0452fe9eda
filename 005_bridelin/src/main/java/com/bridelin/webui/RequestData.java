package com.bridelin.webui;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.UserBase;

import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The data of one web UI request: the servlet request and response, the security context and
 * its user, the virtual server addressed, the entry being viewed and the entries the user
 * selected for an action.
 */
public class RequestData
{
    /**
     * All values except the action files are stored as given and may be null. For example,
     * printView copes with a null user.
     */
    public RequestData(HttpServletRequest p_req, HttpServletResponse p_res, Context p_context, UserBase p_user,
                       VirtualServer p_virtualServer, String p_entryName, Vector<String> p_actionFiles,
                       boolean p_recordManagementSpace)
    {
        m_req = p_req;
        m_res = p_res;
        m_context = p_context;
        m_user = p_user;
        m_virtualServer = p_virtualServer;
        m_entryName = p_entryName;
        // A null list becomes an empty vector, so getActionFiles never returns null and callers
        // can iterate without a check.
        m_actionFiles = (p_actionFiles == null) ? new Vector<String>() : p_actionFiles;
        m_recordManagementSpace = p_recordManagementSpace;
    }

    public HttpServletRequest getReq()
    {
        return m_req;
    }

    public HttpServletResponse getRes()
    {
        return m_res;
    }

    public Context getContext()
    {
        return m_context;
    }

    public UserBase getUser()
    {
        return m_user;
    }

    public VirtualServer getVirtualServer()
    {
        return m_virtualServer;
    }

    /**
     * @return the full name of the entry (usually a directory) the request is about
     */
    public String getEntryName()
    {
        return m_entryName;
    }

    /**
     * @return the full names of the entries selected for the action; empty when none
     */
    public Vector<String> getActionFiles()
    {
        // This is the stored vector itself, which is the caller's own vector when one was passed
        // in. Changes made through it are seen by every holder of this object.
        return m_actionFiles;
    }

    /**
     * @return whether the entry lies in a records management space
     */
    public boolean isRecordManagementSpace()
    {
        return m_recordManagementSpace;
    }

    private final HttpServletRequest m_req;
    private final HttpServletResponse m_res;
    private final Context m_context;
    private final UserBase m_user;
    private final VirtualServer m_virtualServer;
    private final String m_entryName;
    private final Vector<String> m_actionFiles;
    private final boolean m_recordManagementSpace;
}
