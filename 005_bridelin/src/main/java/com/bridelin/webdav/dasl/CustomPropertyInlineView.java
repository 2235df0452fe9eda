/*
 * Builds a SQL inline view that joins the SELECTs of its components with UNION and names the
 * result with a counter taken from the DaslSqlConstructor. It also supplies a condition tying the
 * view's PROPERTY_OWNER_ID to XF.FILE_ID, and the bind values of every component in turn. Callers
 * add components, then read the view text, the join condition and the binds.
 */
package com.bridelin.webdav.dasl;

import com.bridelin.common.api.ClassVersionCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class CustomPropertyInlineView
    {
    /**using an inline view to retrieve values of all single-value properties (ex. displayname, created, etc.) and
     * single-value user defined properties in a single query*/
    public CustomPropertyInlineView( DaslSqlConstructor p_cons )
    	{
    	// The name is INLINE_VIEW followed by the constructor's next temp-table counter, e.g.
    	// INLINE_VIEW3 when the counter returns 3.
    	m_name = "INLINE_VIEW"+p_cons.getNextTempTableCounter();
    	}

    public CustomPropertyInlineView(DaslSqlConstructor p_cons,
            CustomPropertyInlineViewComponent p_dptt) {
        this( p_cons );
    	add( p_dptt );
    }

    public void add(CustomPropertyInlineViewComponent p_sql) {
        m_tables.add(p_sql);
    }

    public int size()
    	{
    	return m_tables.size();
    	}

    public String getInlineViewsSql()
        {
        CustomPropertyInlineViewComponent[] l_tables = m_tables.toArray(new CustomPropertyInlineViewComponent[0]);

        // With components A and B the text is "(A UNION B) INLINE_VIEW3"; with no components it is
        // "() INLINE_VIEW3".
        String l_sql = "(";

        for(int i=0; i<l_tables.length; i++ )
            {
            if( i > 0 )
                {
                    l_sql += " UNION ";
                }

            l_sql += l_tables[i].getSql();
            }

        l_sql += ") "+getName();

        return l_sql;
        }

    public String getWhereSql()
    	{
    	return " "+getName()+".PROPERTY_OWNER_ID = XF.FILE_ID ";
    	}

    public Vector<Object> getInlineViewsBinds()
        {
        CustomPropertyInlineViewComponent[] l_tables = m_tables.toArray(new CustomPropertyInlineViewComponent[0]);

        Vector<Object> l_binds = new Vector<Object>();

        for(int i=0; i<l_tables.length; i++ )
            {
            // Binds are appended component by component, in the same order as the UNION text, so
            // the values line up with the placeholders in that text.
            l_binds.addAll(l_tables[i].getBinds());
            }

        return l_binds;
        }

    public String getName()
    	{
    	return m_name;
    	}
    
    private String m_name;

    private List<CustomPropertyInlineViewComponent> m_tables = new ArrayList<CustomPropertyInlineViewComponent>();


	static
        {
        ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/dasl/CustomPropertyInlineView.java#16 $" );
        }
	}
