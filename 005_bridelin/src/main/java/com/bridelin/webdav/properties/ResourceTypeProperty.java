package com.bridelin.webdav.properties;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.common.properties.sql.DaslSql;
import com.bridelin.webdav.WebdavResource;
import com.bridelin.webdav.api.BadRequestException;
import com.bridelin.webdav.dasl.DaslSqlConstructor;

import java.text.ParseException;

/**
 * WebDAV property representing the type of resource.
 */
public class ResourceTypeProperty extends WebdavPropertyImpl
{
    static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/ResourceTypeProperty.java#23 $"); }

    /** The resourcetype property definition. */
    public static final PropertyDefinitionImpl RESOURCE_TYPE = new ResourceTypeDefinition();

    /** Constructor */
    public ResourceTypeProperty(WebdavResource p_resource)
    {
        // Accepts any WebdavResource, because files, collections and versions all report a
        // resource type.
        super(RESOURCE_TYPE, p_resource);
    }

    /**
     * Get the property's value as a string.
     */
    public String getValue() {
        // The resource builds its own type markup, for example the collection element for folders.
        return m_resource.getWebdavResourceType();
    }

	   /**
	    * Definition of ResourceType property
	    */
    private static class ResourceTypeDefinition extends PropertyDefinitionImpl {
        public ResourceTypeDefinition() {
            // The last flag is true only here among these definitions; the meaning of that flag is
            // not visible from this code.
            super(new PropertyID(Namespace.findDavNamespace(), "resourcetype"), 0, true, false, true);
        }

        /** when doing a DASL search, files and collections can be ordered by the resourcetype property, so we have to handle the "orderby" sql for this property. */
        public Integer orderBySql(DaslSql p_daslSql, DaslSqlConstructor p_sqlConstr, boolean p_isCaseless, Integer p_operatorId) throws ParseException, InternalException, BadRequestException {
            // Uses the general order-by, not the directory-only one, so files and collections sort
            // together.
            p_daslSql.webdavPropertyOrderBySql(p_sqlConstr, p_isCaseless, getPropertyID());
            // No SQL counter is used, so the operator id is returned unchanged.
            return p_operatorId;
        }
    }
}
