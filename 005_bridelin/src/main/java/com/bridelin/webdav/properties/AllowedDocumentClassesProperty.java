/*
 * Reports the document classes allowed in a folder as a Bridelin-namespace property and lets DASL
 * queries filter on it. getValue reads the allowed classes from the collection's directory entry
 * and emits each name wrapped in an XS:string element. Searches go through the nested definition,
 * which keeps the virtual server and context so it can turn a class name into its numeric ID. It
 * builds SQL against the dead property holding the allowed classes, and that dead definition is
 * looked up on first use and then cached.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.ContextException;
import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.Xml;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.DeadPropertyDefinition;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.common.properties.sql.DaslSql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.classification.DocumentClass;
import com.bridelin.storageServer.classification.DocumentClassImpl;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.Collection;
import com.bridelin.webdav.api.BadRequestException;
import com.bridelin.webdav.dasl.DaslSqlConstructor;

import java.text.ParseException;

/**
 * Collection live property listing the document classes allowed
 * on this folder. This is implemented as a read-only property.
 *
 */
public class AllowedDocumentClassesProperty extends WebdavPropertyImpl
{
    public AllowedDocumentClassesProperty(Collection p_collection)
    {
        // Each property instance builds its own definition from the collection's virtual server
        // and context.
        super(new AllowedDocumentClassesDefinition(p_collection), p_collection);
    }

    public String getValue()
    {
        try
        {
            // The entry must be a FileSystemDirectory; any other entry type makes this cast throw
            // ClassCastException, which the catch below does not handle.
            FileSystemDirectory l_dir = (FileSystemDirectory) m_resource.getEntry();
            DocumentClass[] l_allowedDocClasses = l_dir.getAllowedDocumentClasses();

            StringBuffer l_return = new StringBuffer();

            // A null or empty class array gives an empty string, not null.
            if (l_allowedDocClasses != null && l_allowedDocClasses.length > 0)
            {
                for (int i = 0; i < l_allowedDocClasses.length; i++)
                {
                    // Each class name is returned as an XS:string element
                    // declaring the XML Schema namespace.
                    l_return.append("<");
                    l_return.append(ARRAY_DELIMITER);
                    l_return.append(" ");
                    l_return.append(WebdavUtil.getNamespaceDeclaration(Namespace.findXmlSchemaNamespace()));
                    l_return.append(">");
                    l_return.append( Xml.wrapInCDATA(l_allowedDocClasses[i].getName()));
                    l_return.append("</");
                    l_return.append(ARRAY_DELIMITER);
                    l_return.append(">");
                }
            }

            return l_return.toString();
        }
        catch (BridelinException l_xe)
        {
            // For a ContextException, popException is also called on the resource's context before
            // the error is logged.
            if (l_xe instanceof ContextException)
            {
                ((ContextImpl) m_resource.getContext()).popException();
            }

            XSSLog.log(10, "AllowedDocumentClassesProperty:80", l_xe.toString());

            // On failure callers get null, unlike the empty string returned when no classes are
            // allowed.
            return null;
        }
    }

    /**
     * Builds a definition from a virtual server and context directly, for callers that have no
     * Collection.
     */
    public static PropertyDefinitionImpl getAllowedDocumentClassesPropertyDefinition(VirtualServer p_virtualServer, Context p_context)
    {
        return new AllowedDocumentClassesDefinition(p_virtualServer, p_context);
    }

    /**
     * One ID shared by every definition instance, whichever constructor built it.
     */
    public static PropertyID ALLOWED_DOCUMENTCLASSES_PROPERTY_ID = new PropertyID(Namespace.findBridelinNamespace(),
                                                                                  "allowed-documentclasses");

    // Definition used for DASL queries; the SQL is built against the dead
    // property that stores the allowed document classes.
    private static class AllowedDocumentClassesDefinition extends PropertyDefinitionImpl
    {
        /**
         * Filled by the first successful getDeadDefinition call; null before that.
         */
        private DeadPropertyDefinition m_deadPropImpl;

        private VirtualServer m_virtualServer;
        private Context m_context;

        public AllowedDocumentClassesDefinition(Collection p_collection)
        {
            this(p_collection.getEntry().getVirtualServer(), p_collection.getContext());
        }

        /**
         * Construct AllowedDocumentClassesDefinition
         * @param p_virtualServer use to find dead property definition
         * @param p_context context used to find/authenticate user
         */
        public AllowedDocumentClassesDefinition(VirtualServer p_virtualServer, Context p_context)
        {
            super(ALLOWED_DOCUMENTCLASSES_PROPERTY_ID, 2, true, false, false);

            m_virtualServer = p_virtualServer;
            m_context = p_context;
        }

        // Queried through the backing dead property
        public Integer isDefinedSql(DaslSql p_daslSql,
                                    DaslSqlConstructor p_sqlConstr,
                                    Integer p_operatorId)
            throws ParseException
        {
            // Unlike the boolean properties, these clauses take a counter from getNextSqlCounter
            // and return it instead of p_operatorId.
            Integer l_counter = getNextSqlCounter(p_operatorId);
            p_daslSql.deadPropertyIsDefinedSql(p_sqlConstr,
                                               getDeadDefinition().getID(),
                                               l_counter,
                                               needsJoin(p_operatorId), 2);
            return l_counter;
        }

        // Queried through the backing dead property
        public Integer isNotDefinedSql(DaslSql p_daslSql,
                                       DaslSqlConstructor p_sqlConstr,
                                       Integer p_operatorId)
            throws ParseException
        {
            Integer l_counter = getNextSqlCounter(p_operatorId);
            p_daslSql.deadPropertyIsNotDefinedSql(p_sqlConstr,
                                                  getDeadDefinition().getID(),
                                                  l_counter,
                                                  2);
            return l_counter;
        }

        /**
         * Returns sql required for dasl queries for this property
         * @exception BadRequestException When a LIKE search is requested
         * @exception InternalException When the document class cannot be looked up
         */
        public Integer whereSql(DaslSql p_daslSql,
                                DaslSqlConstructor p_sqlConstr,
                                String p_value,
                                int p_operator,
                                boolean p_isCaseSensitive,
                                boolean p_isNot,
                                Integer p_operatorId)
            throws ParseException, BadRequestException, InternalException
        {
            // Operator 5 is refused with a BadRequestException whose message names it LIKE, since
            // the match is made on a resolved class ID rather than on text.
            if (p_operator == 5)
            {
                throw new BadRequestException(
                    "AllowedDocumentClassesProperty:130  This Property does not support LIKE searches.");
            }

            // I have to do a Find on this name & then compare the IDs, since
            // I have to map Name to ID
            int l_numberValue = -1;
            try
            {
                DocumentClassImpl l_docClassImpl =
                    DocumentClassImpl.find(p_value, m_virtualServer, m_context);
                // An unknown class name leaves l_numberValue at -1, so the clause compares the
                // dead property against "-1".
                if (l_docClassImpl != null)
                {
                    l_numberValue = l_docClassImpl.getID();
                }
            }
            catch (BridelinException l_xe)
            {
                // An InternalException passes through unchanged; any other Bridelin error becomes
                // a new InternalException naming the value, without the original as its cause.
                if (l_xe instanceof InternalException)
                {
                    throw (InternalException) l_xe;
                }

                throw new InternalException(
                        "AllowedDocumentClassesProperty:104 Error getting ID of DocumentClass " + p_value);
            }

            // The counter is requested only after the lookup, so a failed lookup throws before any
            // SQL is written.
            Integer l_ret = getNextSqlCounter(p_operatorId);

            // the document class ID is compared as a number against the dead property
            p_daslSql.deadPropertyWhereSql(p_sqlConstr,
                                           String.valueOf(l_numberValue),
                                           p_operator,
                                           p_isCaseSensitive,
                                           getDeadDefinition().getID(),
                                           l_ret,
                                           needsJoin(p_operatorId),
                                           1,
                                           p_isNot, 2);

            return l_ret;
        }

        // Lazily looks up the dead property definition that stores the
        // allowed document classes.
        private DeadPropertyDefinition getDeadDefinition()
        {
            // If the lookup throws, the error is logged, m_deadPropImpl stays null, and the next
            // call tries again.
            if (m_deadPropImpl == null)
            {
                try
                {
                    m_deadPropImpl = (DeadPropertyDefinition) DocumentClassImpl.
                        getAllowedDocumentClassPropertyDefinition(m_virtualServer,
                                                        m_context);
                }
                catch (StorageServerException l_sse)
                {
                    XSSLog.log(10, "AllowedDocumentClassesProperty:160", l_sse.toString());
                }
            }

            return m_deadPropImpl;
        }
    }

    /**
     * Element name used to wrap each class name in getValue.
     */
    private static String ARRAY_DELIMITER = "XS:string";

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/AllowedDocumentClassesProperty.java#14 $");
    }

}
