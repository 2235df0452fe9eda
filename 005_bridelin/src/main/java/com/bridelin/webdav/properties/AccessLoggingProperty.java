/*
 * Exposes a file's access-logging flag as a boolean WebDAV property in the Bridelin namespace.
 * Reads go straight to the FileResource flag and return "1" or "0". Writes go through
 * internalSetPropertyValue, which maps the string back to a boolean and turns a permission denial
 * into a PropertyWriteException. The nested definition lets DASL searches sort and filter on the
 * property by handing SQL building to DaslSql.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.common.properties.sql.DaslSql;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.InvalidPropertyValueException;
import com.bridelin.storageServer.properties.api.PropertyException;
import com.bridelin.storageServer.properties.api.PropertyValueFormatException;
import com.bridelin.storageServer.properties.api.PropertyWriteException;
import com.bridelin.webdav.FileResource;
import com.bridelin.webdav.dasl.DaslSqlConstructor;

import java.text.ParseException;
import java.util.Set;

/**
 * Logs access to documents
 *
 */
public class AccessLoggingProperty
    extends BooleanProperty
{
    /**
     * The resource must be a FileResource, because getValue and internalSetPropertyValue both cast
     * m_resource to that type.
     */
    public AccessLoggingProperty(FileResource p_resource)
    {
        super(ACCESS_LOGGING, p_resource);
    }

    public String getValue()
    {
        boolean l_value = ((FileResource)m_resource).isAccessLoggingEnabled();
        // The flag is encoded as "1" for enabled and "0" for disabled, the same strings the setter
        // compares against.
        return l_value ? "1" : "0";
    }

    protected void internalSetPropertyValue(String p_value, String p_valueLanguage, Set<Namespace> p_valueNamespaces)
        throws InvalidPropertyValueException, PropertyException, StorageServerException, PropertyValueFormatException, PropertyWriteException
    {
        // Only the exact string "1" enables logging; "0", "true", an empty string or any other
        // text disables it, and a null p_value throws NullPointerException from equals.
        try
        {
            ((FileResource)m_resource).setAccessLogging(p_value.equals("1"));
        }
        catch(EntryPermissionDeniedException l_epde)
        {
            // A permission denial is reported as a write failure on this property instead of
            // passing the storage exception up.
            throw new PropertyWriteException(this, m_resource.getContext());
        }

    }

    public static final boolean DEFAULT_VALUE = false;

    public static final PropertyDefinitionImpl ACCESS_LOGGING = new AccessLoggingDefinition();

    private static class AccessLoggingDefinition extends PropertyDefinitionImpl
    {
        public AccessLoggingDefinition()
        {
            // The property lives in the Bridelin namespace under the name "accesslogging".
            super(new PropertyID(Namespace.findBridelinNamespace(), "accesslogging"), 1, true, true, false);
        }
        public Integer orderBySql(DaslSql p_daslSql,
                                  DaslSqlConstructor p_sqlConstr,
                                  boolean p_isCaseless,
                                  Integer p_operatorId)
            throws ParseException, InternalException
        {
            // Writes the ORDER BY fragment into p_sqlConstr and returns the incoming operator id
            // unchanged, so no new SQL counter is taken.
            p_daslSql.webdavPropertyFileOnlyOrderBySql(p_sqlConstr, p_isCaseless, getPropertyID());
            return p_operatorId;
        }
        public Integer whereSql(DaslSql p_daslSql,
                                DaslSqlConstructor p_sqlConstr,
                                String p_value,
                                int p_operator,
                                boolean p_isCaseSensitive,
                                boolean p_isNot,
                                Integer p_operatorId)
            throws ParseException, InternalException
        {
            // The value and operator go straight to the boolean where-clause builder; as with
            // ordering, p_operatorId is returned as is.
            p_daslSql.webdavPropertyBooleanWhereSql(p_sqlConstr, p_value, p_operator, p_isCaseSensitive, 1, getPropertyID(), p_isNot);
            return p_operatorId;
        }
    }

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/AccessLoggingProperty.java#26 $");
    }
}
