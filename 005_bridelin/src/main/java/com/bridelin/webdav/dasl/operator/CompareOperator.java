/*
 * Builds a SQL condition that compares one property against the literal parsed by LiteralOperator.
 * getSql takes one of two routes. With no property definition, it emits the condition from
 * PropertyDefinitionImpl.isNeverDefinedSql, preceded by NOT when negated. Otherwise the definition
 * builds the comparison itself and returns an Integer, which is kept in m_sqlId and passed back on
 * the next call until resetTableDef clears it.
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
import com.bridelin.webdav.api.BadRequestException;
import com.bridelin.webdav.dasl.DaslSqlConstructor;
import com.bridelin.webdav.dasl.api.ScopeException;
import com.bridelin.webdav.dasl.api.UnprocessableEntityException;

import java.text.ParseException;

import org.w3c.dom.Element;

public class CompareOperator extends LiteralOperator 
{
	public CompareOperator(int p_operator, Context p_context, VirtualServer p_server, Element p_element, boolean p_not, boolean p_searchAPIProperties) throws UnprocessableEntityException, StorageServerException, ScopeException, InternalException {
		super(p_operator, p_context, p_server, p_element,p_not, p_searchAPIProperties);
        // The property lookup and string building run only when WebDAV tracing is switched on.
        if (XSSLog.m_bWebDavTrace)
        {
            PropertyID l_prop = getPropertyID();
            XSSLog.log(29,
                       "DaslStatementImpl:606",
                       "Adding compare ops for ns = " + l_prop.getNamespaceName() + ", prop= " + l_prop.getPropertyName() + ", literal = " + getLiteral());
        }
	}
	public void getSql(DaslSqlConstructor p_cons) throws InternalException, BadRequestException, ParseException 
    {
        // With no definition, the negation is written here. In the other branch it is handed to
        // whereSql as isNot().
        if (getPropertyDefinition() == null)
        {
            if (isNot())
                p_cons.getWhere().append(" NOT ");
            
            PropertyDefinitionImpl.isNeverDefinedSql(p_cons.getDaslSql(this), p_cons);
        }
		
        else
            m_sqlId = getPropertyDefinition().whereSql(p_cons.getDaslSql(this), p_cons, getLiteral(), getOperator(), isCaseSensitive(), isNot(), m_sqlId);
	}
    /**
     * After this call, the next getSql passes null to whereSql again.
     */
    public void resetTableDef()
    {
        m_sqlId = null;
    }
	public String toString()
	{
		return super.toString() + " (" + getPropertyID() + ", " + getOperator() + ", " + getLiteral() + ")";
	}
    private Integer m_sqlId=null;
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/dasl/operator/CompareOperator.java#20 $");
    }
}
