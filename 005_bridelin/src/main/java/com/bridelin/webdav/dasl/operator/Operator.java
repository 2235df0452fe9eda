/*
 * Abstract base for DASL operators. It stores the operator code, the negation flag and the user
 * context, and works out case-insensitivity once from the element. Subclasses implement getSql to
 * append their condition to a DaslSqlConstructor and may override resetTableDef. clone returns the
 * same instance, so a clone shares all state with the original.
 */
package com.bridelin.webdav.dasl.operator;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.webdav.api.BadRequestException;
import com.bridelin.webdav.dasl.DaslSqlConstructor;

import java.text.ParseException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

public abstract class Operator implements Cloneable
{
	public Operator(int p_operator,  boolean p_not, Element p_element,Context p_context)
	{
		m_operator = p_operator;
		m_not = p_not;
        m_context = p_context;
        
        m_caseInsensitive = Operator.isCaseLess(p_element);
	}
    
    /**
     * Attributes are checked in this order: DAV:caseless, plain caseless, then casesensitive,
     * namespaced or plain. caseless must equal "yes" exactly. casesensitive counts as caseless
     * only when it is "0". Example: caseless="YES" gives false, and casesensitive="0" gives true.
     */
    static public boolean isCaseLess(Element p_element)
    {
        Attr l_caseSensitiveAttr = p_element.getAttributeNodeNS("DAV:", "caseless");
        boolean l_return;
        if (l_caseSensitiveAttr != null)
        {
             String l_caseSensitiveValue = l_caseSensitiveAttr.getNodeValue();
             l_return =l_caseSensitiveValue.equals("yes");
        }
        else
        {
            
            String l_caseSensitiveValue = p_element.getAttribute("caseless");
            // By the DOM rules, getAttribute returns an empty string when the attribute is
            // missing, so this tests for absence.
            if (l_caseSensitiveValue.equals(""))//then try casesensitive
            {
                 l_caseSensitiveAttr = p_element.getAttributeNodeNS("DAV:", "casesensitive");
                if (l_caseSensitiveAttr != null)
                    l_caseSensitiveValue = l_caseSensitiveAttr.getNodeValue();
                else
                    l_caseSensitiveValue = p_element.getAttribute("casesensitive");
                // If neither attribute is present, the value is empty and the result is false,
                // meaning case-sensitive matching.
                l_return = l_caseSensitiveValue.equals("0");
            }
            else
            {
                l_return = l_caseSensitiveValue.equals("yes");
            }
        }
        return l_return;
    }

	//----------------- Abstract methods

	public abstract void getSql(DaslSqlConstructor p_cons) throws InternalException, BadRequestException, ParseException;
	
	//----------------- Methods
	
	public boolean isNot()
	{
		return m_not;
	}
	
	/**
	 * No copy is made, so changes through the clone also change the original.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		return this;
	}
	
	public void resetTableDef()
	{
		// does nothing by default
	}
	
	public int getOperator()
	{
		return m_operator;
	}
	
	public Context getContext() {
		return m_context;
	}
	
	public boolean isCaseSensitive() {
		return !m_caseInsensitive;
	}
    
    public boolean isCaseInsensitive() {
		return m_caseInsensitive;
	}
	private boolean m_caseInsensitive = false;
	
	private int m_operator;
	private boolean m_not;
	private Context m_context;
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/dasl/operator/Operator.java#16 $");
    }
}
