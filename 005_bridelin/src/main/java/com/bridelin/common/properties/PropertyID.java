/*
 * Identifies a property by its namespace and its trimmed property name, so it can serve as a value
 * key. Equality, hashing and the string form all compare the namespace by its name string rather
 * than by the Namespace object.
 */
package com.bridelin.common.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.XSSLog;

public class PropertyID {

    private Namespace m_namespace;
    private String m_property;

    public PropertyID(Namespace p_namespace, String p_property) {
        m_namespace = p_namespace;
        // Trimming makes " title " and "title" give equal IDs. A null name throws
        // NullPointerException here, before anything is stored.
        m_property = p_property.trim();
    }

    public String getNamespaceName() {
        return m_namespace.getName();
    }

    public Namespace getNamespace() {
        return m_namespace;
    }

    public String getPropertyName() {
        return m_property;
    }

    public int hashCode() {
        if (m_property == null) {
            XSSLog.log(10, "PropertyID:76", "Null property name");
            throw new IllegalArgumentException("PropertyID:54 - Null property name");
        }

        // Summing the two string hashes stays consistent with equals, because equals compares
        // exactly these two strings.
        return m_namespace.getName().hashCode() + m_property.hashCode();
    }

    /**
     * Two IDs match when both the namespace names and the property names are equal strings, so
     * distinct Namespace instances with the same name still compare equal.
     */
    public boolean equals( Object p_objIn ) {

        // check if same namespace and property
         if (p_objIn instanceof PropertyID && ((PropertyID)p_objIn).getNamespaceName().equals(m_namespace.getName()) && 
             ((PropertyID)p_objIn).getPropertyName().equals(m_property)) {
            return true;
         }
         else {
            return false;
         }
     }
     
    public String toString() {
        // For example, namespace name "dc" and property "title" give "dc|title".
        return m_namespace.getName() + "|" + m_property;
    }

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/properties/PropertyID.java#12 $");
    }
}
