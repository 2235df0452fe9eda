/*
 * Holds the extra columns an index carries beyond its key, which Index.hasIncludeColumns checks.
 * Their names are rendered as one ", "-separated string, built afresh on each getColumnList call.
 */
package com.bridelin.common.dbAbstract;

import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;

public class IndexIncludeColumns
    {
    static
    {
    ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbAbstract/IndexIncludeColumns.java#16 $" );
    }
    
    public IndexIncludeColumns( Column p_column )
	{
	// Wraps the single column in an array so both constructors share the array form.
	m_columnArray = new Column[]{ p_column };
	}
	
    public IndexIncludeColumns( Column[] p_columnArray )
	{
	m_columnArray = p_columnArray;
	}
    
    public String getColumnList()
	{
	String[] l_names = new String[m_columnArray.length];
	for ( int i = 0;  i < m_columnArray.length;  i++ )
	    {
	    l_names[i] = m_columnArray[i].getName();
	    }
	return StringUtil.stringArrayToString( l_names, ", " );
	}
	
    private Column[] m_columnArray;
    }
