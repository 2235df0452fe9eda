/*
 * Supplies the DAV supported-report-set value as one fixed XML string advertising the version-tree
 * report. The string is built once at class load with the DAV namespace prefix from WebdavUtil.
 * getValue returns that same string for every resource, independent of m_resource or its context.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.WebdavUtil;
import com.bridelin.webdav.WebdavResource;

/**
 *
 * <p>Title: SupportedReportSetProperty</p>
 *
 * <p>Description: See RFC 3253 </p>
 */
public class SupportedReportSetProperty extends WebdavPropertyImpl {

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/SupportedReportSetProperty.java#18 $");
    }

    private static class SupportedReportSetDefinition extends PropertyDefinitionImpl {
        public SupportedReportSetDefinition() {// Base implementation works as is is
            super(new PropertyID(Namespace.findDavNamespace(), "supported-report-set"), 0, true, false, false);
        }
    }

    public static final PropertyDefinitionImpl SUPPORTED_REPORT_SET = new SupportedReportSetDefinition();

    /**
     * The resource only reaches the base class; it never changes the value.
     */
    public SupportedReportSetProperty(WebdavResource p_resource) throws StorageServerException{
        super(SUPPORTED_REPORT_SET, p_resource);
    }

    /**
     * Return the value for the property
     *
     * @return the value of the property as XML
     */
    @Override
    public String getValue() {
        return m_staticValue;
    }

    /**
     * Must stay declared above m_staticValue, whose initializer reads it during class
     * initialization; Java rejects the forward reference otherwise.
     */
    private static final String m_strDav = WebdavUtil.getNamespacePrefix(Namespace.findDavNamespace());

    // Only the version-tree report is listed
    private static final String m_staticValue = "<" + m_strDav + "supported-report>" +
                                                "<" + m_strDav + "report>" +
                                                "<" + m_strDav + "version-tree" + "/>" +
                                                "</" + m_strDav + "report>" +
                                                "</" + m_strDav + "supported-report>";

}
