/*
 * Finds the authenticated portal user for a portlet request by delegating to a
 * PortletSessionManagerBase whose concrete class is named in the BridelinPortlet resource bundle,
 * then logs whether a user was found. The bundle, the class name and the created instance are each
 * built on first use and kept in static fields. So the property lookup and reflective load happen
 * once, unless loading yields no instance. The nested PropertyFile wraps the bundle and
 * substitutes defaults for missing entries.
 */
package com.bridelin.security.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.util.XSSLog;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.portlet.PortletRequest;

public class PortletSessionManager {

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/security/api/PortletSessionManager.java#1 $");
    }

    /**
     * Returns a userBase object if there is an authenticated portal user.
     * Returns null if no user is found.
     */
    public static UserBase getUserFromAuthentication(PortletRequest p_req) throws BridelinException {
        UserBase l_user = null;
        // The delegate returns null rather than throwing when the request carries no user; the
        // result is only logged here, not changed.
        l_user = getPortletSessionManagerBaseInstance().getUserFromAuthentication(p_req);
        if(l_user == null){
            XSSLog.log(26, "PortletSessionManager:146", "Attempted to find an authenticated portal user, but no auth info found");
        } else{
            XSSLog.log(26, "PortletSessionManager:145", "Found a request for authenticated portal user "+l_user.getPrincipalID());
        }
        return l_user;
    }

    //PRIVATE STATIC IMPLEMENTATIONS
    private static PortletSessionManagerBase getPortletSessionManagerBaseInstance(){
        // A null field is reloaded, so after a ClassCastException or IllegalAccessException the
        // load is attempted again on every call.
        if(m_portletSessionManager==null){
            m_portletSessionManager = loadPortletSessionManagerClass();
        }
        return m_portletSessionManager;
    }

    private static PortletSessionManagerBase loadPortletSessionManagerClass(){
        PortletSessionManagerBase l_return = null;
        String l_loadClass = null;
        try{
            // Get values from parameters..
            l_loadClass = getPortletSessionManagerClass();
            // Use reflection to load the session manager class
            l_return = (PortletSessionManagerBase)Class.forName(l_loadClass).newInstance();

        } catch (Exception l_e) {
            XSSLog.logException(26, "PortletSessionManager.loadPortletSessionManagerClass:83", l_e);
            // Only cast and access failures yield a null instance. Others, such as an unknown
            // class name or a failing constructor, escape as a RuntimeException that carries just
            // the original toString, without the cause.
            if(l_e instanceof ClassCastException || l_e instanceof IllegalAccessException){
                // the loading class does not extend/implement PortletSessionManagerBase; no instance is returned.
            }else{
                // the method signature declares no checked exceptions, so wrap in a runtime exception
                throw new RuntimeException(l_e.toString());
            }
        }
        if(l_return == null){
            XSSLog.log(28, "PortletSessionManager.loadPortletSessionManagerClass:91", "No class found for Backup System Class: "+l_loadClass);
        }
        return l_return;
    }

    private static String getPortletSessionManagerClass(){
        // The name is read once, so a later change to the bundle is not seen afterward.
        if(m_portletSessionManagerClass==null){
            // With no "portletSessionManagerClass" entry in BridelinPortlet.properties, the base
            // implementation is used.
            m_portletSessionManagerClass = getPropertyFile().getProperty("portletSessionManagerClass", "com.bridelin.webui.portlet.security.PortletSessionManagerBase");
        }
        return m_portletSessionManagerClass;
    }

    private static PropertyFile m_propFile = null;
    private static PropertyFile getPropertyFile(){ if(m_propFile==null){ m_propFile = new PropertyFile("BridelinPortlet");} return m_propFile; }

    private static class PropertyFile{
        private PropertyFile(String p_fileName){
            try{
                if (XSSLog.m_bBridelinSessionTrace) XSSLog.log(26, "PropertyFile -- Constructor", "Loading " + p_fileName + ".properties");
                // If the bundle can't be found, the exception is logged and m_resourceBundle stays
                // null.
                m_resourceBundle = ResourceBundle.getBundle(p_fileName, Locale.getDefault(), Thread.currentThread().getContextClassLoader());

            }catch(Exception l_mre){
                XSSLog.logException(27, "PropertyFile:144", "Exception reading portlet property file", l_mre);
            }
        }
        private String getProperty(String p_name, String p_default){
            String l_value = null;
            try{
                // With a null bundle or an absent key, the exception lands in the catch below, so
                // l_value stays null and the default is returned. For example, having no
                // BridelinPortlet bundle means the base class name is used.
                l_value = m_resourceBundle.getString(p_name).trim();
                if (XSSLog.m_bMiscTrace) XSSLog.log(38, "PropertyFile.getProperty:155", "Prop name: " + p_name + " value: " + l_value + " default: " + p_default);
            }catch(Exception l_ex){
                if (XSSLog.m_bMiscTrace) XSSLog.logException(38, "PropertyFile.getProperty:169", "Unable to load property: " + p_name + " Exception: " + l_ex.getMessage(), l_ex);
            }
            return l_value != null ? l_value : p_default;
        }
        private ResourceBundle m_resourceBundle = null;
    }
    private static String m_portletSessionManagerClass = null;
    private static PortletSessionManagerBase m_portletSessionManager = null;

}
