package com.bridelin.common.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.properties.sql.DaslSql;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.webdav.dasl.DaslSqlConstructor;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * Contains definitions for all webDAV properties that are NOT supported in this
 * version of the webDAV protocol. These should not be used for defining
 * any new file system properties. Instead, only webDAV-defined properties
 * should ever use this class.
 *
 */
public class UnsupportedWebdavPropertyDefinition extends PropertyDefinitionImpl
{
    //
    // Public Interface
    //

    /**
     * Given a property ID, checks to see if it's defined as a valid field.
     * If a valid id is found, it returns the PropertyDefinition for that id.
     * If no property is found, null is returned.
     *
     * @param p_propID
     *
     * @return  the PropertyDefinition for the requested propertyID, or null
     *          if it's not found.
     */
    public static PropertyDefinitionImpl find(PropertyID p_propID) {
        // Returns null for any ID not loaded at class initialisation, so callers must treat null
        // as "not an unsupported WebDAV property" rather than as an error. The map is never
        // modified after initialisation.
        return (PropertyDefinitionImpl)m_unsupportedProperties.get(p_propID);
    }


    /**
     * Generates the sql fragments that encapsulate the DASL grammar "is-defined".
     * Unsupported properties are never defined, so a never-matches condition is generated.
     *
     * @param p_daslSql     common sql generator
     * @param p_sqlConstr   sql fragments will be added to this
     * @param p_operatorId  used for "joining" sql fragments to static views
     *
     * @return the supplied operator id
     *
     * @throws ParseException
     */
    @Override
    public Integer isDefinedSql(DaslSql p_daslSql, DaslSqlConstructor p_sqlConstr, Integer p_operatorId)
    throws ParseException
    {
        // The never-matches condition is appended to the constructor, and the operator id is
        // handed back unchanged because no view join is added for these properties.
        p_daslSql.isNeverDefinedSql(p_sqlConstr);
        return p_operatorId;
    }

    //
    // Private Interface
    //
    private UnsupportedWebdavPropertyDefinition(PropertyID p_propID) {
        // Every unsupported property shares the same fixed settings: 0 and all three flags false.
        // Only the ID differs between instances.
        super(p_propID, 0, false, false, false);
    }


    /**
     * Builds up the map that contains the unsupported webDAV live property definitions.
     *
     * @return all the unsupported property definitions, keyed by propertyID.
     */
    private static Map<PropertyID, PropertyDefinition> initUnsupportedLiveProperties()
    {
        // Initial capacity 30 leaves room for the 19 entries loaded below without a resize at the
        // default load factor (30 * 0.75 = 22.5).
        Map<PropertyID, PropertyDefinition> l_return = new HashMap<PropertyID, PropertyDefinition>(30);


        /*
         * Now add un-supported live properties
         */
        loadProperty(new PropertyID(Namespace.findDavNamespace(), "activity-checkout-set"), l_return);
        // All entries live in the DAV namespace. A duplicate name would silently replace the
        // earlier entry through Map.put rather than fail.
        loadProperty(new PropertyID(Namespace.findDavNamespace(), "activity-set"), l_return);
        loadProperty(new PropertyID(Namespace.findDavNamespace(), "activity-version-set"), l_return);
        loadProperty(new PropertyID(Namespace.findDavNamespace(), "auto-merge-set"), l_return);
        loadProperty(new PropertyID(Namespace.findDavNamespace(), "baseline-collection"), l_return);
        loadProperty(new PropertyID(Namespace.findDavNamespace(), "baseline-controlled-collection"), l_return);
        loadProperty(new PropertyID(Namespace.findDavNamespace(), "baseline-controlled-collection-set"), l_return);
        loadProperty(new PropertyID(Namespace.findDavNamespace(), "current-workspace-set"), l_return);
        loadProperty(new PropertyID(Namespace.findDavNamespace(), "current-activity-set"), l_return);
        loadProperty(new PropertyID(Namespace.findDavNamespace(), "eclipsed-set"), l_return);
        loadProperty(new PropertyID(Namespace.findDavNamespace(), "label-name-set"), l_return);
        loadProperty(new PropertyID(Namespace.findDavNamespace(), "merge-set"), l_return);
        loadProperty(new PropertyID(Namespace.findDavNamespace(), "subactivity-set"), l_return);
        loadProperty(new PropertyID(Namespace.findDavNamespace(), "subbaseline-set"), l_return);
        loadProperty(new PropertyID(Namespace.findDavNamespace(), "version-controlled-binding-set"), l_return);
        loadProperty(new PropertyID(Namespace.findDavNamespace(), "version-controlled-configuration"), l_return);
        loadProperty(new PropertyID(Namespace.findDavNamespace(), "unreserved"), l_return);
        loadProperty(new PropertyID(Namespace.findDavNamespace(), "workspace"), l_return);
        loadProperty(new PropertyID(Namespace.findDavNamespace(), "workspace-checkout-set"), l_return);

        // Callers receive the same mutable HashMap that is stored in the static field.
        return l_return;
    }


    /**
     * Add the supplied property to the supplied map.
     *
     * @param p_propID  the ID used to access the property value
     * @param p_hash  the destination for the property definition
     */
    private static void  loadProperty(PropertyID p_propID, Map<PropertyID, PropertyDefinition> p_hash)
    {
        // Each call creates a new definition keyed by the same ID it wraps, so
        // find(id).getID-style lookups stay consistent with the key.
        p_hash.put(p_propID, new UnsupportedWebdavPropertyDefinition(p_propID));
    }

    //
    // data members
    //
    private static Map<PropertyID, PropertyDefinition> m_unsupportedProperties = initUnsupportedLiveProperties();

    /**
     * This block runs after the field initialiser above, because static initialisers execute in
     * textual order.
     */
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/properties/UnsupportedWebdavPropertyDefinition.java#12 $");
    }
}
