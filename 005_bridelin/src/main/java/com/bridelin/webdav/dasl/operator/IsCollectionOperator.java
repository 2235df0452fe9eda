/*
 * Adds an is-collection condition to the DASL SQL when the operator code is 15, passing on the
 * negation flag. Any other code only writes a log entry.
 */
package com.bridelin.webdav.dasl.operator;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.dasl.DaslSqlConstructor;
import com.bridelin.webdav.dasl.api.UnprocessableEntityException;

import java.text.ParseException;

import org.w3c.dom.Element;

public class IsCollectionOperator extends Operator
{
	public IsCollectionOperator(int p_operator, Context p_context, Element p_element,  boolean p_not) throws UnprocessableEntityException, InternalException, StorageServerException
	{
		super(p_operator,p_not, p_element, p_context);
	}
	/**
	 * For an unsupported code, nothing is appended to the constructor and no exception is thrown.
	 */
	public void getSql(DaslSqlConstructor p_cons) throws ParseException
	{
        // 15 is the is-collection operator
        if (getOperator() == 15)
			p_cons.getDaslSql().isCollection(p_cons, getOperator(), isNot());
        else
            XSSLog.log(29, "IsCollectionOperator:60", "Unsupported IsCollectionOperator");        
	}
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/dasl/operator/IsCollectionOperator.java#13 $");
	}
}
