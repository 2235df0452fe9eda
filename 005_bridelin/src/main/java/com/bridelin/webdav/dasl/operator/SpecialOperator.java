/*
 * Handles the exists operator on one property, generating SQL that tests whether the property is
 * defined or, when negated, not defined. It passes false for temporary namespaces. A property in
 * an unregistered namespace therefore leaves the namespace, ID and definition null, and getSql
 * then emits never-defined SQL. With a resolved definition, any other operator code only logs.
 */
package com.bridelin.webdav.dasl.operator;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.dasl.DaslSqlConstructor;
import com.bridelin.webdav.dasl.api.UnprocessableEntityException;

import java.text.ParseException;

import org.w3c.dom.Element;

public class SpecialOperator extends PropertyOperator
{
	static
	{
		ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/dasl/operator/SpecialOperator.java#23 $" );
	}

	public SpecialOperator(int p_operator, Context p_context, VirtualServer p_server, Element p_element,
		boolean p_not, boolean p_searchAPIProperties) throws UnprocessableEntityException, InternalException,
		StorageServerException
	{
		super( p_operator, p_context, p_server, p_element, p_not, false, p_searchAPIProperties);
	}

	public boolean allowedInInlineView()
	{
		PropertyID l_propID = getPropertyID();
		// The ID is null when the namespace was not registered, so the null check is needed before
		// the lookup.
		if ( l_propID != null && PropertyDefinitionImpl.isTranslatedLiveProperty(l_propID) )
			return false; // translated props not allowed in inline queries

		if (getOperator() == 14 && isNot())
			return false; // not exists(prop)

		return super.allowedInInlineView();
	}

	public void getSql(DaslSqlConstructor p_cons) throws ParseException
	{
		// This branch ignores isNot, so the negated form also gets the never-defined SQL.
		if ( getNamespace() == null || getPropertyDefinition() == null )
			PropertyDefinitionImpl.isNeverDefinedSql(  p_cons.getDaslSql(this), p_cons);
		else
		switch (getOperator())
		{
			case 14 :
				// exists(prop), or not exists(prop) when negated
 				if (isNot())
					m_sqlId = getPropertyDefinition().isNotDefinedSql(p_cons.getDaslSql(this), p_cons, m_sqlId);
				else
					m_sqlId = getPropertyDefinition().isDefinedSql(p_cons.getDaslSql(this), p_cons, m_sqlId);
				break;

			default :
				// Nothing is appended for other codes, so this operator adds no condition to the
				// query.
				XSSLog.log(29, "SpecialOperator:52", "Unsupported SpecialOperator");
				break;
		}
	}

	public void resetTableDef()
	{
		// After this, the next getSql passes null to isDefinedSql or isNotDefinedSql.
		m_sqlId = null;
	}

	private Integer m_sqlId = null;

}
