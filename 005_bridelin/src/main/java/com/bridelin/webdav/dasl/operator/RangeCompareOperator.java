/*
 * Builds a DASL range test on one property. The constructor resolves the property through
 * PropertyOperator, always allowing a temporary namespace, then reads the rangeStart and rangeEnd
 * text and the inclusive flag from the operator element. getSql passes these to the definition's
 * rangeSql, or emits never-defined SQL when there is no usable definition. The table ID returned
 * by rangeSql is kept between calls and cleared by resetTableDef.
 */
package com.bridelin.webdav.dasl.operator;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.api.BadRequestException;
import com.bridelin.webdav.dasl.DaslSqlConstructor;
import com.bridelin.webdav.dasl.api.ScopeException;
import com.bridelin.webdav.dasl.api.UnprocessableEntityException;

import java.text.ParseException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class RangeCompareOperator extends PropertyOperator
{
	static
	{
		ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/dasl/operator/RangeCompareOperator.java#4 $" );
	}

	protected String getRangeStart() { return m_rangeStart; }
	protected String getRangeEnd() { return m_rangeEnd; }
	protected boolean isInclusive() { return m_inclusive; }

	private String getBoundaryValue(Element p_parent, String p_tagName) throws InvalidRequestException
	{
		// Searches all descendants in the StorageServer namespace; zero matches or several matches
		// are rejected.
		NodeList l_list = p_parent.getElementsByTagNameNS( "http://www.bridelin.com/namespaces/StorageServer", p_tagName );
		if (l_list.getLength() != 1)
		{
			throw new InvalidRequestException( "RangeCompareOperator:128 - Range operator must have exactly " + p_tagName + " elements.",
				getContext() );
		}

		Element l_el = (Element)l_list.item(0);
		l_list = l_el.getChildNodes();

		// The boundary element must hold exactly one child node, and that node must be text (CDATA
		// also qualifies). An empty <rangeStart/> has no child and "5<!--x-->" has two, so both
		// throw.
		Node l_content = (l_list.getLength() == 1) ? l_list.item(0) : null;
		if ( !(l_content instanceof Text) )
		{
			throw new InvalidRequestException( "RangeCompareOperator:128 - Range operator define text content.", getContext() );
		}

		return l_content.getNodeValue();
	}

	public RangeCompareOperator(int p_operator, Context p_context, VirtualServer p_server, Element p_element, boolean p_not,
		boolean p_searchAPIProperties) throws UnprocessableEntityException, StorageServerException, ScopeException, InternalException,
		InvalidRequestException
	{
		// Passing true lets an unregistered namespace resolve to a temporary one, so the property
		// ID is set for the trace below.
		super(p_operator, p_context, p_server, p_element, p_not, true, p_searchAPIProperties);

		m_rangeStart = getBoundaryValue(p_element, "rangeStart");
		m_rangeEnd = getBoundaryValue(p_element, "rangeEnd");
		// Boolean.valueOf is true only for "true" in any letter case; a missing attribute reads as
		// an empty string and so gives false.
		m_inclusive = Boolean.valueOf(p_element.getAttribute("inclusive")).booleanValue();

		if (XSSLog.m_bWebDavTrace)
		{
			PropertyID l_prop = getPropertyID();
			XSSLog.log(29, "RangeCompareOperator:66", "Adding range compare ops for ns = " + l_prop.getNamespaceName() + ", prop= " +
				l_prop.getPropertyName() + ", rangeStart = " + getRangeStart() + ", rangeEnd = " + getRangeEnd() + ", inclusive = " +
				isInclusive());
		}
	}

	public void getSql(DaslSqlConstructor p_cons) throws InternalException, BadRequestException, ParseException
	{
		PropertyDefinitionImpl l_pDefn = getPropertyDefinition();
		if ( l_pDefn == null )
		{
			// With no definition, the negation is written in front of the never-defined SQL here,
			// because that call takes no not flag.
			if (isNot())
				p_cons.getWhere().append(" NOT ");
			PropertyDefinitionImpl.isNeverDefinedSql(p_cons.getDaslSql(this), p_cons);
		}
		else
		{
			// The previous ID is handed back and the returned one is stored, so repeated calls on
			// this operator reuse it until resetTableDef clears it.
			m_sqlId = l_pDefn.rangeSql(p_cons.getDaslSql(this), p_cons, getRangeStart(), getRangeEnd(), isInclusive(), isCaseSensitive(), isNot(),
				m_sqlId);
		}
	}

	public void resetTableDef()
	{
		// After this, the next getSql passes null to rangeSql, as on the first call.
		m_sqlId = null;
	}

	public String toString()
	{
		return super.toString() + " (" + getPropertyID() + ", " + getOperator() + ", " + getRangeStart() + "," + getRangeEnd() + ")";
	}

	private Integer m_sqlId = null;
	private String m_rangeStart;
	private String m_rangeEnd;
	private boolean m_inclusive;

}
