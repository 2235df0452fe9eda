/*
 * Abstract base for operators whose matches are loaded a page at a time into a temporary table.
 * populatePage fills one page from a start position and length and reports whether more rows
 * remain.
 */
package com.bridelin.webdav.dasl.operator;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.security.api.Context;

import org.w3c.dom.Element;

public abstract class PagedOperator extends Operator
{

	public PagedOperator(int p_operator,  boolean p_not, Element p_element, Context p_context)
	{
        super(p_operator, p_not, p_element, p_context);
	}
	
	// return true if there are more rows to read in the temp table
	public abstract boolean populatePage(int p_pageStart, int p_pageLen, JDBCConnection p_dbcon) throws BridelinException;
	
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/dasl/operator/PagedOperator.java#9 $");
	}
}
