/*
 * Wraps one SELECT over properties, built on the constructor returned by cleanCopy. Callers fill
 * its FROM and WHERE buffers through getDaslSqlConstructor and call sqlAdditionsCompleted. They
 * then read getSql and getBinds.
 */
package com.bridelin.webdav.dasl;

import com.bridelin.common.api.ClassVersionCache;

import java.util.Vector;

/**a component to be appended within the inline view of all single-value properties*/
public class CustomPropertyInlineViewComponent
    {
    private DaslSqlConstructor m_cons;

    public CustomPropertyInlineViewComponent(DaslSqlConstructor p_cons)
        {
    	m_cons = p_cons.cleanCopy();
        }

    public DaslSqlConstructor getDaslSqlConstructor()
        {
    	return m_cons;
        }

    public void setContainsMultiValueProperties(boolean p_hasMultiValueProperties)
        {
        m_hasMultiValueProperties = p_hasMultiValueProperties;
        }

    public void sqlAdditionsCompleted()
    	{
    	// A WHERE with no FROM gets the default column list and the XYF_PROPERTIES source. An
    	// empty WHERE leaves FROM empty.
    	if( m_cons.getWhere().length() > 0
    			&& m_cons.getFrom().length() == 0 )
    		{
    		m_cons.getFrom().append("PROPERTY_OWNER_TYPE, PROPERTY_OWNER_ID, VERSION_NUMBER FROM XYF_PROPERTIES");
    		}
    	}

    public String getSql()
        {
        // The FROM buffer holds the select list and the FROM clause together. With the flag set
        // this yields "SELECT DISTINCT <from> WHERE <where>"; without it, DISTINCT is left out.
        String SQL = "SELECT "+(m_hasMultiValueProperties ? "DISTINCT " : "")+m_cons.getFrom()+" WHERE "+m_cons.getWhere();

        return SQL;
        }

    public Vector<Object> getBinds()
        {
    	return m_cons.getWhereBinds();
    	}

    private boolean m_hasMultiValueProperties =	false;

    static
        {
        ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/dasl/CustomPropertyInlineViewComponent.java#14 $" );
        }
    }
