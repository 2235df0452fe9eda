/*
 * Turns a DASL Comment element into a SQL condition on comments. The constructor takes the
 * element's first child as the search text and looks up the comment SQL helper, but only when that
 * child is a text node. getSql later writes NOT first when the operator is negated. It then lets
 * the helper append the condition, passing the case-insensitivity that the base class read from
 * the caseless attribute.
 */
package com.bridelin.webdav.dasl.operator;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.fileSystem.sql.CommentImplSql;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.webdav.api.BadRequestException;
import com.bridelin.webdav.dasl.DaslSqlConstructor;
import com.bridelin.webdav.dasl.api.ScopeException;
import com.bridelin.webdav.dasl.api.UnprocessableEntityException;

import java.text.ParseException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class CommentOperator extends Operator
{
/*
	* A basket page has the following format (described by XML-Schema 1.0 ):
      <!ELEMENT Comment (#PCDATA)>
      <!ATTLIST Comment 
	  caseless (no|yes) "no" 
	  matchtype (contains|starts-with|ends-with) "contains">
    
	* An example would be:
      <Comment caseless="yes"  >this is the quick</Comment>
*/
	
	public CommentOperator(int p_operator, Context p_context, Element p_element, boolean p_not, JDBCConnection p_dbcon)  throws UnprocessableEntityException, StorageServerException, ScopeException, InternalException{
		super(p_operator, p_not, p_element,p_context);
		NodeList l_nl = p_element.getChildNodes();
		Node l_node = l_nl.item(0);
		// An empty element makes item(0) return null, which fails this check. The text and the
		// helper then both stay null.
		if (l_node instanceof Text) {
			m_literalValue = ((Text)l_node).getNodeValue();
			m_commentSql = (CommentImplSql)(p_dbcon.sqlClassLookup("com.bridelin.fileSystem.CommentImpl"));
        }
	}
	public void getSql(DaslSqlConstructor p_cons) throws InternalException, BadRequestException, ParseException 
    {
        // A null helper means the constructor found no text, so this operator appends nothing to
        // the query.
        if (m_commentSql != null)
        {
            if (isNot())
                p_cons.getWhere().append(" NOT ");      
            m_commentSql.whereSql(p_cons.getFrom(), p_cons.getWhere(), p_cons.getWhereBinds(), m_literalValue, isCaseInsensitive());
        }       
    }
	private String m_literalValue;
	private CommentImplSql m_commentSql;
	/**
	 * Registers the class with ClassVersionCache once, when the class is loaded.
	 */
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/dasl/operator/CommentOperator.java#13 $");
	}
}
