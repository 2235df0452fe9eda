/*
 * Carries the state shared while one DASL query is turned into SQL: the security context, the
 * virtual server, two DaslSql variants, and mutable FROM, WHERE and ORDER BY buffers with their
 * bind value lists. Getters hand out the buffers and vectors themselves, so callers build the
 * query by appending to them in place. Whether inline views are used is a single flag that picks
 * which DaslSql variant getDaslSql returns. cleanCopy starts a new query with empty buffers, binds
 * and counter but the same settings.
 */
package com.bridelin.webdav.dasl;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.properties.sql.DaslSql;
import com.bridelin.security.api.Context;
import com.bridelin.webdav.dasl.operator.PropertyOperator;

import java.util.HashMap;
import java.util.Vector;

public  class  DaslSqlConstructor
{
    /**
     * The caller's buffers and inline view vector are kept rather than copied, so text appended
     * through this object shows up in the caller's objects; inline views stay disabled unless
     * setInlineViewsEnabled is called.
     */
    public DaslSqlConstructor(Context p_context, VirtualServer p_server, DaslSql p_daslSql, DaslSql p_inlineDaslSql, Vector<CustomPropertyInlineView> p_inlineViews, StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy)
    {
        m_context = p_context;
        m_server = p_server;
        m_daslSql = p_daslSql;
        m_inlineDaslSql = p_inlineDaslSql;
        m_inlineViews = p_inlineViews;
        m_from = p_from;
        m_where = p_where;
        m_orderBy = p_orderBy;
    }

    public DaslSqlConstructor(Context p_context, VirtualServer p_server, DaslSql p_daslSql, DaslSql p_inlineDaslSql, boolean p_inlineViewsEnabled)
    {
        m_context = p_context;
        m_server = p_server;
        m_daslSql = p_daslSql;
        m_inlineDaslSql = p_inlineDaslSql;
        m_inlineViewsEnabled = p_inlineViewsEnabled;

        // Fresh empty containers, so each object from this constructor, including each cleanCopy,
        // builds its SQL separately.
        m_inlineViews = new Vector<CustomPropertyInlineView>();
        m_from = new StringBuffer();
        m_where = new StringBuffer();
        m_orderBy = new StringBuffer();
    }

    public DaslSqlConstructor cleanCopy()
    {
        // Keeps the context, server, both DaslSql variants and the inline-views flag, but gets new
        // empty buffers, bind vectors, a temp table counter reset to 1 and an empty is-defined
        // map.
        return new DaslSqlConstructor(m_context, m_server, m_daslSql, m_inlineDaslSql, m_inlineViewsEnabled);
    }

    /**
     * There is no matching call to disable inline views; only a new object built with false turns
     * them off.
     */
    public void setInlineViewsEnabled()
    {
        m_inlineViewsEnabled = true;
    }

    public boolean areInlineViewsEnabled()
    {
        return m_inlineViewsEnabled;
    }

    public Context getContext()
    {
        return m_context;
    }

    public VirtualServer getVirtualServer()
    {
        return m_server;
    }

    public DaslSql getDaslSql()
    {
        if (m_inlineViewsEnabled)
        {
            return m_inlineDaslSql;
        }
        else
        {
            return m_daslSql;
        }
    }

    /**
     * Returns the inline view DaslSql only when inline views are enabled and the operator allows them
     */
    public DaslSql getDaslSql(PropertyOperator p_op)
    {
        // For example, with inline views enabled an operator whose allowedInInlineView returns
        // false still gets the plain DaslSql, while with them disabled every operator gets it.
        if (m_inlineViewsEnabled)
        {
            if (p_op.allowedInInlineView())
            {
                return m_inlineDaslSql;
            }
            else
            {
                return m_daslSql;
            }
        }
        else
        {
            return m_daslSql;
        }
    }

    public Vector<CustomPropertyInlineView> getInlineViews()
    {
        return m_inlineViews;
    }

    public Vector<Object> getInlineViewsBinds()
    {
        return m_inlineViewsBinds;
    }

    public StringBuffer getFrom()
    {
        return m_from;
    }

    public StringBuffer getWhere()
    {
        return m_where;
    }

    public StringBuffer getOrderBy()
    {
        return m_orderBy;
    }

    public Vector<Object> getWhereBinds()
    {
        return m_whereBinds;
    }

    public int getNextTempTableCounter()
    {
        // Post-increment hands out 1, then 2, then 3 to successive callers, so each number is used
        // once per constructor object.
        return m_tempTableCounter++;
    }

    public HashMap getIsDefinedProperties()
    {
        return m_isDefinedProperties;
    }

    private Context m_context;
    private VirtualServer m_server;
    private boolean m_inlineViewsEnabled = false;
    private DaslSql m_inlineDaslSql;
    private DaslSql m_daslSql;
    private Vector<CustomPropertyInlineView> m_inlineViews;
    private StringBuffer m_from;
    private StringBuffer m_where;
    private StringBuffer m_orderBy;
    /**
     * Bind vectors are created with the object, so both constructors start with empty lists even
     * when the caller supplies its own buffers.
     */
    private Vector<Object> m_whereBinds = new Vector<Object>();
    private Vector<Object> m_inlineViewsBinds = new Vector<Object>();
    private int m_tempTableCounter = 1;
    private HashMap m_isDefinedProperties = new HashMap();

    /**
     * Registers the class with ClassVersionCache once, when the class loads.
     */
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/dasl/DaslSqlConstructor.java#17 $");
    }
}
