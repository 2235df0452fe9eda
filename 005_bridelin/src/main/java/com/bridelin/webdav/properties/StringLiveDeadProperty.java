/*
 * Base for live WebDAV properties whose value is stored as a short-string dead property on the
 * resource's entry. Reads and writes fetch the stored property through the subclass's
 * getDeadPropertyDefinition. Searches use the nested StringLiveDeadDefinition, which keeps the
 * dead definition passed to the constructor and builds SQL against its ID. The two definitions
 * come from different places, so a search only finds the stored values when both name the same
 * dead property.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.ContextException;
import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.DeadPropertyDefinition;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.common.properties.sql.DaslSql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.InvalidPropertyValueException;
import com.bridelin.storageServer.properties.api.PropertyException;
import com.bridelin.storageServer.properties.api.PropertyValueFormatException;
import com.bridelin.storageServer.properties.api.PropertyWriteException;
import com.bridelin.storageServer.properties.api.ShortStringProperty;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.Collection;
import com.bridelin.webdav.FileResource;
import com.bridelin.webdav.WebdavResource;
import com.bridelin.webdav.api.BadRequestException;
import com.bridelin.webdav.dasl.DaslSqlConstructor;

import java.text.ParseException;
import java.util.Set;

/**
 *   $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/StringLiveDeadProperty.java#14 $
 */
public abstract class StringLiveDeadProperty extends WebdavPropertyImpl
{

    /**
     * Constructor for file resources. The resource is passed to the definition, but only the dead
     * definition and live ID are kept there.
     */
    public StringLiveDeadProperty(DeadPropertyDefinition p_deadDefinition,
                                    PropertyID p_livePropertyID,
                                    FileResource p_file)
    {
        super(new StringLiveDeadDefinition(p_file, p_deadDefinition, p_livePropertyID), p_file);
    }

    /**
     * Constructor for collections. It builds the same kind of definition as the file constructor.
     */
    public StringLiveDeadProperty(DeadPropertyDefinition p_deadDefinition,
                                    PropertyID p_livePropertyID,
                                    Collection p_collection)
    {
        super(new StringLiveDeadDefinition(p_collection, p_deadDefinition, p_livePropertyID), p_collection);
    }

	/**
	 * Returns an empty string when the entry has no such property and null when the read throws.
	 * On a ContextException the pending exception is popped first. The cast assumes the stored
	 * property is a ShortStringProperty.
	 */
	public String getValue()
    {
		try {
            ShortStringProperty l_deadProp =
                    (ShortStringProperty)m_resource.getEntry().getProperty(
                            getDeadPropertyDefinition(),
                            false,
                            m_resource.getContext());
            if (l_deadProp == null)
                return "";
            else
                return l_deadProp.getValue();
        } catch (BridelinException l_xe) {
            if (l_xe instanceof ContextException)
                ((ContextImpl)(m_resource.getContext())).popException();
            XSSLog.log(10, "DocumentClassProperty:80", l_xe.toString());
            return null;
        }
	}

    /**
     * Must return the short-string dead property that holds this live property's value. It is
     * called on every read and write.
     */
    protected abstract DeadPropertyDefinition getDeadPropertyDefinition();

    /**
     * Updates the stored property in place if it exists, and otherwise adds a new short-string
     * property with the value. The language and namespace arguments are ignored.
     */
    protected void internalSetPropertyValue(String p_value, String p_valueLanguage, Set<Namespace> p_valueNamespaces)
    throws InvalidPropertyValueException, PropertyException, StorageServerException,
           PropertyValueFormatException, PropertyWriteException
    {
        try {
            FileSystemEntry l_entry = m_resource.getEntry();
            Context l_context = m_resource.getContext();
            ShortStringProperty l_deadProp =
                        (ShortStringProperty)l_entry.getProperty(getDeadPropertyDefinition(),
                                                                    false,
                                                                    l_context);
            if (l_deadProp != null)
                l_deadProp.setPropertyValue(p_value, false, l_context);
            else
                l_entry.addShortStringProperty(getDeadPropertyDefinition(),
                                                p_value,
                                                false,
                                                l_context);
        } catch (BridelinException l_xe) {
            // Rethrows declared exception types unchanged. Any other BridelinException becomes a
            // StorageServerException.
            if (l_xe instanceof InvalidPropertyValueException)
                throw (InvalidPropertyValueException)l_xe;
            else if (l_xe instanceof PropertyException)
                throw (PropertyException)l_xe;
            else if (l_xe instanceof StorageServerException)
                throw (StorageServerException)l_xe;
            else if (l_xe instanceof PropertyValueFormatException)
                throw (PropertyValueFormatException)l_xe;
            else if (l_xe instanceof PropertyWriteException)
                throw (PropertyWriteException)l_xe;
            // Reached only for BridelinException types that are not among the declared ones. They
            // are replaced by a StorageServerException with a fixed message and the resource's
            // context.
            throw new StorageServerException(LOGTAG + ":114 Error setting property value.", m_resource.getContext());
        }
    }


    /**
     * Search-side definition. Unlike the retention definition, it does no lazy lookup and no value
     * translation.
     */
    protected static class StringLiveDeadDefinition extends PropertyDefinitionImpl
    {
        private DeadPropertyDefinition m_deadPropImpl;

        /**
         * The resource argument is ignored, and construction continues in the two-argument
         * constructor.
         */
        public StringLiveDeadDefinition(WebdavResource p_resource,
                                        DeadPropertyDefinition p_deadDefinition,
                                        PropertyID p_livePropertyID) {
            this(p_deadDefinition, p_livePropertyID);
        }

		public StringLiveDeadDefinition(DeadPropertyDefinition p_deadDefinition,
                                            PropertyID p_livePropertyID)
		{
			super(p_livePropertyID,
                        1,
                        true,
                        true,
                        false);
            // Stored for the lifetime of the definition and returned as is by getDeadDefinition.
            m_deadPropImpl = p_deadDefinition;
		}

		/**
		 * Takes a fresh counter for this operator and asks DaslSql for an is-defined clause on the
		 * dead property's ID, with a final argument of 0. The retention definition passes 1 in
		 * this position.
		 */
		public Integer isDefinedSql(DaslSql p_daslSql,
                                        DaslSqlConstructor p_sqlConstr,
                                        Integer p_operatorId)
        throws ParseException
        {
            Integer l_counter = getNextSqlCounter(p_operatorId);
            p_daslSql.deadPropertyIsDefinedSql(p_sqlConstr, getDeadDefinition().getID(), l_counter,
                                                needsJoin(p_operatorId),
                                                0);
            return l_counter;
        }

		/**
		 * Negated form of isDefinedSql. It passes no join flag.
		 */
		public Integer isNotDefinedSql(DaslSql p_daslSql,
                                        DaslSqlConstructor p_sqlConstr,
                                        Integer p_operatorId)
        throws ParseException
        {
            Integer l_counter = getNextSqlCounter(p_operatorId);
            p_daslSql.deadPropertyIsNotDefinedSql(p_sqlConstr, getDeadDefinition().getID(), l_counter,
                                                    0);
            return l_counter;
        }

        /**
         * Passes the query value to DaslSql unchanged, so a value of "Invoice" is compared as that
         * literal string. No operator is rejected here, unlike in the retention definition.
         */
        public Integer whereSql(DaslSql p_daslSql,
                                    DaslSqlConstructor p_sqlConstr,
                                    String p_value,
                                    int p_operator,
                                    boolean p_isCaseSensitive,
                                    boolean p_isNot,
                                    Integer p_counter)
        throws ParseException, BadRequestException, InternalException
        {
            // Despite its name, p_counter is the operator ID, and it is used both to draw the next
            // counter and to decide the join.
            Integer l_counter = getNextSqlCounter(p_counter);
            p_daslSql.deadPropertyWhereSql(p_sqlConstr,
                                            p_value,
                                            p_operator,
                                            p_isCaseSensitive,
                                            getDeadDefinition().getID(),
                                            l_counter,
                                            needsJoin(p_counter),
                                            3,
                                            p_isNot,
                                            0);
            return l_counter;
        }

        private DeadPropertyDefinition getDeadDefinition()
        {
            return m_deadPropImpl;
        }
	}

     private static final String LOGTAG = "StringLiveDeadProperty";
     /**
      * Registers the version string with ClassVersionCache when the class loads.
      */
     static
     {
         ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/StringLiveDeadProperty.java#14 $");
     }
}
