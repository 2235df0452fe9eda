/*
 * Turns a number and a unit (DAY, WEEK, MONTH or YEAR) into a date range that ends now and starts
 * that many units earlier, then filters one property with an inclusive range test. The constructor
 * accepts only two datatype codes or the creation-date and last-modified properties, and it
 * computes both ISO 8601 boundaries once. Because the range is fixed at construction, an operator
 * used later still compares against the time it was built. getSql passes the boundaries to
 * rangeSql and keeps the returned table ID until resetTableDef clears it.
 */
package com.bridelin.webdav.dasl.operator;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webdav.api.BadRequestException;
import com.bridelin.webdav.dasl.DaslSqlConstructor;
import com.bridelin.webdav.dasl.api.ScopeException;
import com.bridelin.webdav.dasl.api.UnprocessableEntityException;
import com.bridelin.webdav.properties.CreationDateProperty;
import com.bridelin.webdav.properties.LastModifiedProperty;

import java.text.ParseException;
import java.util.Calendar;

import org.w3c.dom.Element;

public class RelativeDateOperator extends LiteralOperator
{
	static
	{
		ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/dasl/operator/RelativeDateOperator.java#2 $" );
	}

	public RelativeDateOperator(int p_op, Context p_context, VirtualServer p_server, Element p_element, boolean p_not,
		boolean p_searchAPIProperties) throws UnprocessableEntityException, StorageServerException, ScopeException, InternalException
	{
		super( p_op, p_context, p_server, p_element, p_not, p_searchAPIProperties );
		PropertyDefinition l_propDef = getPropertyDefinition();
		// An undefined property (null definition) passes this check and is handled in getSql
		// through the never-defined SQL.
		if ( (l_propDef!=null) && (l_propDef.getDatatype() != 5)
					&& (l_propDef.getDatatype() != 6)
					&& (l_propDef.equals(CreationDateProperty.CREATION_DATE) == false)
					&& (l_propDef.equals(LastModifiedProperty.LAST_MODIFIED) == false))
		{
			throw new UnprocessableEntityException("RelativeDateOperator:56: cannot operate on non timestamp properties",
				p_context);
		}

		m_unit = p_element.getAttribute("unit");
		if (m_unit == null)
			throw new UnprocessableEntityException("RelativeDateOperator:56: unit attribute not found", p_context);

		// calculate the time range from the current date
		Calendar l_calendarDate = Calendar.getInstance();
		int l_num = 0;
		try
		{
			// For example, the literal "3" becomes -3, so with DAY the calendar moves three days
			// back; a literal that is not an integer is rejected.
			l_num = - Integer.parseInt(getLiteral()); // negated so the range reaches into the past
		}
		catch (NumberFormatException l_ne)
		{
			throw new UnprocessableEntityException("RelativeDateOperator:70: Invalid number", p_context);
		}

		// Units are compared case-sensitively, so "day" reaches the else branch and is rejected.
		if ( m_unit.equals("DAY") )
			l_calendarDate.add(Calendar.DATE, l_num);
		else if ( m_unit.equals("WEEK") )
			l_calendarDate.add(Calendar.WEEK_OF_YEAR, l_num);
		else if ( m_unit.equals("MONTH") )
			l_calendarDate.add(Calendar.MONTH, l_num);
		else if ( m_unit.equals("YEAR") )
			l_calendarDate.add(Calendar.YEAR, l_num);
		else
			throw new UnprocessableEntityException("RelativeDateOperator:75: unit not valid", p_context);

		m_rangeStart = ServletUtil.formatDateToISO8601(l_calendarDate.getTime());
		// The end comes from a fresh Calendar, so it is the current time when this line runs, not
		// the shifted start calendar.
		m_rangeEnd = ServletUtil.formatDateToISO8601(Calendar.getInstance().getTime());



		if (XSSLog.m_bWebDavTrace)
		{
			PropertyID l_prop = getPropertyID();
			XSSLog.log(29, "RelativeDateOperator:53",
				"Adding compare ops for ns = " + l_prop.getNamespaceName() + ", prop= " + l_prop.getPropertyName() + ", literal = " +
					getLiteral() + " unit =" + m_unit);
		}
	}

	public void getSql(DaslSqlConstructor p_cons) throws InternalException, BadRequestException, ParseException
	{
		PropertyDefinitionImpl l_pDefn = getPropertyDefinition();
		if ( l_pDefn == null )
		{
			// The negation goes in front of the never-defined SQL here, because that call takes no
			// not flag.
			if (isNot())
				p_cons.getWhere().append(" NOT ");
			PropertyDefinitionImpl.isNeverDefinedSql(p_cons.getDaslSql(this), p_cons);
		}
		else
		{
			// Both ends of the range are always inclusive; unlike RangeCompareOperator, no
			// attribute is read for this.
			m_sqlId = l_pDefn.rangeSql( p_cons.getDaslSql(this), p_cons, getRangeStart(), getRangeEnd(), true,
				isCaseSensitive(), isNot(), m_sqlId);
		}
	}

	public void resetTableDef()
	{
		// After this, the next getSql passes null to rangeSql instead of the stored ID.
		m_sqlId = null;
	}

	public String toString()
	{
		return super.toString() + " (" + getPropertyID() + ", " + getOperator() + ", " + getLiteral() + "," + getUnit() + ")";
	}

	protected String getUnit() { return m_unit; }
	private String getRangeStart() { return m_rangeStart; }
	private String getRangeEnd() { return m_rangeEnd; }
	private Integer m_sqlId = null;
	private String m_rangeStart;
	private String m_rangeEnd;
	private String m_unit;
}
