/*
 * Exposes the retention schedule of a file resource as a WebDAV property whose value is the
 * schedule's name, and lets DASL searches filter on it. Reads go from the resource's entry, cast
 * to FileSystemFile, to its RetentionSchedule. Searches go through the nested definition, which
 * turns the schedule name in a query into the schedule's numeric ID and hands SQL building to
 * DaslSql, aimed at the dead property that holds that ID. The definition looks up that dead
 * property on first use, with the virtual server and context it captured when it was built.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.ContextException;
import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.DeadPropertyDefinition;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.common.properties.sql.DaslSql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.classification.RetentionSchedule;
import com.bridelin.storageServer.classification.RetentionScheduleImpl;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.FileResource;
import com.bridelin.webdav.api.BadRequestException;
import com.bridelin.webdav.dasl.DaslSqlConstructor;

import java.text.ParseException;

public class RetentionScheduleProperty extends WebdavPropertyImpl
{

    public RetentionScheduleProperty(FileResource p_file)
    {
        super(new RetentionScheduleDefinition(p_file), p_file);
    }
    /**
     * Returns an empty string when the file has no schedule and null when the lookup throws, so
     * callers can tell "none" apart from "failed". On a ContextException the pending exception is
     * popped off the context before logging.
     */
    public String getValue()
    {
        try {
            // The cast assumes the resource's entry is a FileSystemFile, and the catch below does
            // not cover a ClassCastException.
            FileSystemFile l_file = (FileSystemFile)m_resource.getEntry();
            RetentionSchedule l_schedule = l_file.getRetentionSchedule();
            if (l_schedule == null)
                return "";
            else
                return l_schedule.getName();
        } catch (BridelinException l_xe) 	{
            if (l_xe instanceof ContextException)
                ((ContextImpl)(m_resource.getContext())).popException();
            XSSLog.log(10, LOGTAG + ":80", l_xe.toString());
            return null;
        }
    }



    /**
     * Search-side definition of the property. The server and context it is built with are used
     * both for the lazy dead-definition lookup and for resolving schedule names in whereSql.
     */
    private static class RetentionScheduleDefinition extends PropertyDefinitionImpl
    {
        private DeadPropertyDefinition m_deadPropImpl;
        private VirtualServer m_virtualServer;
        private Context m_context;
        public RetentionScheduleDefinition(FileResource p_file)
        {
            // Takes the server from the file's entry and the context from the resource, then
            // builds the definition through the two-argument constructor.
            this(p_file.getEntry().getVirtualServer(), p_file.getContext());
        }

        public RetentionScheduleDefinition(VirtualServer p_virtualServer, Context p_context)
        {
            super(RETENTIONSCHEDULE_PROPERTY_ID,
                        1,
                        true,
                        false,
                        false);
            m_virtualServer = p_virtualServer;
            m_context = p_context;
        }

        /**
         * Takes a fresh SQL counter for this operator and asks DaslSql for an is-defined clause on
         * the dead property's ID. The counter is returned so the caller can refer to this clause.
         */
        public Integer isDefinedSql(DaslSql p_daslSql,
                                        DaslSqlConstructor p_sqlConstr,
                                        Integer p_operatorId)
        throws ParseException
        {
            Integer l_counter = getNextSqlCounter(p_operatorId);
            p_daslSql.deadPropertyIsDefinedSql(p_sqlConstr, getDeadDefinition().getID(), l_counter,
                                                needsJoin(p_operatorId),
                                                1);
            return l_counter;
        }

        /**
         * Same as isDefinedSql but for the negated test. No join flag is passed here.
         */
        public Integer isNotDefinedSql(DaslSql p_daslSql,
                                        DaslSqlConstructor p_sqlConstr,
                                        Integer p_operatorId)
        throws ParseException
        {
            Integer l_counter = getNextSqlCounter(p_operatorId);
            p_daslSql.deadPropertyIsNotDefinedSql(p_sqlConstr,
                                                    getDeadDefinition().getID(),
                                                    l_counter,
                                                    1);
            return l_counter;
        }

        /**
         * Operator 5 is rejected with BadRequestException, whose message names it as LIKE. The
         * query value is taken as a schedule name and replaced by that schedule's ID before the
         * clause is built. For example, a name that find returns null for leaves l_numberValue at
         * -1, and the clause compares against the string "-1".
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
            if (p_operator == 5)
                throw new BadRequestException(LOGTAG + ":130  This Property does not support LIKE searches.");

            /*
             * Value in DASL query is retention schedule name
             * We want to put ID into searchable db field
             */
            int l_numberValue = -1;
            try {
                RetentionScheduleImpl l_scheduleImpl =
                    RetentionScheduleImpl.find(p_value, m_virtualServer, m_context);
                if (l_scheduleImpl != null)
                    l_numberValue = l_scheduleImpl.getID();
            } catch (BridelinException l_xe) {
                // An InternalException is rethrown unchanged. Any other BridelinException becomes
                // an InternalException that names the schedule that was searched for.
                if (l_xe instanceof InternalException)
                    throw (InternalException)l_xe;
                else
                    throw new InternalException(LOGTAG + ":104 Error getting ID of RetentionSchedule " + p_value);
            }
            Integer l_ret = getNextSqlCounter(p_operatorId);
            p_daslSql.deadPropertyWhereSql(p_sqlConstr,
                                            String.valueOf(l_numberValue),
                                            p_operator,
                                            p_isCaseSensitive,
                                            getDeadDefinition().getID(),
                                            l_ret,
                                            needsJoin(p_operatorId),
                                            1,
                                            p_isNot,
                                            1);
            return l_ret;
        }

        /**
         * On the first call, fetches the retention dead property definition and caches it. If the
         * fetch throws a StorageServerException, it logs the error and returns null. The field
         * stays null in that case, so the next call tries again.
         */
        private DeadPropertyDefinition getDeadDefinition()
        {
            if (m_deadPropImpl == null)
            {
                try {
                    m_deadPropImpl =
                        (DeadPropertyDefinition)
                            RetentionScheduleImpl.getRetentionPropertyDefinition(m_virtualServer, m_context);
                } catch (StorageServerException l_sse) {
                    XSSLog.log(10, LOGTAG + ":160", l_sse.toString());
                }
            }
            return m_deadPropImpl;
        }
    }


    /**
     * Lets search code that has a server and context, but no FileResource, get a definition. Each
     * call builds a new instance with its own empty cache.
     */
    public static PropertyDefinitionImpl getRetentionSchedulePropertyDefinition(VirtualServer p_virtualServer,
                                                                                Context p_context)
    {
        return new RetentionScheduleDefinition(p_virtualServer, p_context);
    }
    private static final String LOGTAG = "RetentionScheduleProperty";
    /**
     * Namespace-qualified ID "retentionschedule", which every definition instance passes to its
     * superclass.
     */
    public static PropertyID RETENTIONSCHEDULE_PROPERTY_ID =
    	new PropertyID(Namespace.findBridelinNamespace(), "retentionschedule");
    /**
     * Registers this class's version string with ClassVersionCache when the class loads.
     */
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/RetentionScheduleProperty.java#18 $");
    }
}
