/*
 * Base for DASL search operators that test a single property. The constructor reads the one
 * DAV:prop child of the operator element and resolves its namespace. It then builds a PropertyID
 * and looks up the property definition for the given server and context. Subclasses read the
 * results through getPropertyID, getNamespace and getPropertyDefinition, and treat a null
 * definition as a cue to emit never-defined SQL. When the namespace is unregistered and no
 * temporary namespace is requested, the constructor returns early and leaves the ID, namespace and
 * definition null.
 */
package com.bridelin.webdav.dasl.operator;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.Xml;
import com.bridelin.common.properties.DeadPropertyDefinition;
import com.bridelin.common.properties.IndexedDeadPropertyDefinition;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.webdav.dasl.api.UnprocessableEntityException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class PropertyOperator extends Operator
{
	static
	{
		ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/dasl/operator/PropertyOperator.java#21 $" );
	}

	public PropertyOperator(int p_operator, Context p_context, VirtualServer p_server, Element p_element, boolean p_not,
		boolean p_createTemporaryNamespace, boolean p_searchAPIProperties) throws UnprocessableEntityException,
			InternalException, StorageServerException
	{
		super(p_operator, p_not, p_element, p_context);

		// Let's find the property
		m_propName = getPropnameElement(p_context, p_element);
		if ( m_propName == null )
			throw new UnprocessableEntityException( p_context );

		// The namespace comes from the URI of the property element itself: for <D:prop><x:title
		// xmlns:x="urn:a"/></D:prop> the lookup uses "urn:a".
		m_namespace = Namespace.find( m_propName.getNamespaceURI() );
		if ( m_namespace == null )
		{
			// Namespace not registered in server

			if (!p_createTemporaryNamespace)
				return;

			m_namespace = Namespace.getTemporaryNamespace( m_propName.getNamespaceURI() );
		}
		m_propID = new PropertyID( m_namespace, getPropertyName(m_propName) );
		PropertyDefinitionImpl l_propDef = PropertyDefinitionImpl.find( m_propID, p_server, p_context );

		// A found definition is kept only when API properties are searched or it is readable
		// outside the API. Otherwise m_propDef stays null and the property is handled as if it
		// were not defined.
		if ( l_propDef == null || p_searchAPIProperties) // can assign as property definition
			m_propDef = l_propDef;
		else if (l_propDef.isReadableOutsideAPI())
			m_propDef = l_propDef;

	}

	// returns true if the type of the property allows multiple values
	public boolean isMultiValueProperty()
	{
		if ( m_propDef == null )
			return false;
		// Six fixed datatype codes count as multi-valued; a null definition counts as
		// single-valued.
		return(m_propDef.getDatatype() == 12)
				|| (m_propDef.getDatatype() == 8)
				|| (m_propDef.getDatatype() == 4)
				|| (m_propDef.getDatatype() == 10)
				|| (m_propDef.getDatatype() == 2)
				|| (m_propDef.getDatatype() == 6);
	}

	public boolean allowedInInlineView()
	{
		if ( m_propDef == null )
			return false;
		// Indexed properties are not available in the inline view
		if ( IndexedDeadPropertyDefinition.class.isAssignableFrom(m_propDef.getClass()) )
			return false;
		// Indexed dead definitions, including their subclasses, were rejected above, so only the
		// remaining dead-property definitions pass.
		return ( m_propDef instanceof DeadPropertyDefinition );
	}

	public PropertyID getPropertyID()
	{
		return m_propID;
	}

	public Namespace getNamespace()
	{
		return m_namespace;
	}

	public PropertyDefinitionImpl getPropertyDefinition()
	{
		return m_propDef;
	}

	private Element getPropnameElement(Context p_context, Element p_parentOfSingleProp) throws UnprocessableEntityException
	{
		// getElementsByTagNameNS searches all descendants, so a DAV:prop nested deeper also counts
		// against the single-element check.
		NodeList l_nl = p_parentOfSingleProp.getElementsByTagNameNS( "DAV:", "prop" );
		if ( l_nl.getLength() != 1 )
			throw new UnprocessableEntityException("PropertyOperator:39 A single prop element is required", p_context );

		Element[] l_els = Xml.getChildElements( l_nl.item(0) );
		// Only the first child element names the property; an empty prop yields null, which the
		// constructor turns into an UnprocessableEntityException.
		return (l_els.length > 0 ? l_els[0] : null);

	}

	private String getPropertyName( Element p_propertyNameElement )
	{
		// The local name is passed through the XML-name unescaping before it becomes the name in
		// the PropertyID.
		return Xml.unescapeStringForXmlElementName(p_propertyNameElement.getLocalName());

	}

	private Element m_propName;
	private Namespace m_namespace;
	/**
	 * Null when no definition exists, when it is hidden from non-API searches, or when the
	 * namespace could not be resolved.
	 */
	private PropertyDefinitionImpl m_propDef;
	private PropertyID m_propID;

}
