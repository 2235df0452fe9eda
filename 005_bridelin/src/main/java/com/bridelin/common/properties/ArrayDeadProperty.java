package com.bridelin.common.properties;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XmlParserFactory;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Base for dead properties whose value is an array, exchanged with clients as a sequence of XML
 * elements, one per value.
 */
public abstract class ArrayDeadProperty extends DeadProperty {
	/**
	 * Returns the text used to delimit values of the array in the string representation.
	 *
	 * @return The text used to delimit values of the array in the string representation.
	 */
	public abstract String getArrayDelimiter();

	/**
	 * Returns the number of elements in the array property.
	 *
	 * @return The number of elements in the array property.
	 */
	public abstract int getArraySize();

	/**
	 * Gets the array of values of this property.  The values are all of String type
	 * and are normalized.  To get native data elements, see the getXXXValues() method
	 * in the specific subtype of array property.
	 *
	 * @return An array of String values for this property
	 */
	public abstract String[] getValues();

	protected ArrayDeadProperty( DeadPropertyDefinition p_def, String[] p_shortStringValue, Long[] p_numberValue, Timestamp[] p_dateValue, String[] p_stringValue, BigDecimal[]	p_bigDecimalValue, String p_valueLang, Set<Namespace> p_valueNamespaces, InternalPropertyOwner p_owner, int p_versionNumber ) {
		super( p_def, p_shortStringValue, p_numberValue, p_dateValue, p_stringValue, p_bigDecimalValue, p_valueLang, p_valueNamespaces, p_owner, p_versionNumber );
	}

	/**
	 * Parses the incoming XML string and fills in an array of the corresponding
	 * strings.
	 *
	 * @param p_value The XML fragment holding the array elements
	 * @param p_type  The expected local name of each array element
	 * @return The text contents of the array elements
	 * @throws InternalException if the input can't be parsed or has an unexpected structure
	 */
	protected static String[] parseStringInput( String p_value, String p_type ) throws InternalException {
		DocumentBuilder l_parser = null;

		// wrap the value in a root element declaring the DAV namespace so the parse will work
		String l_input = "<D:foo " + WebdavUtil.getNamespaceDeclaration( Namespace.findDavNamespace() ) + ">" + p_value + "</D:foo>";

		Document l_doc;
		try {
			l_parser = XmlParserFactory.getDOMParser();
			l_doc = null;
		} catch ( ParserConfigurationException l_pce ) {
			throw new InternalException( "ArrayDeadProperty:88", l_pce );
		}
		try {
			l_doc = l_parser.parse( new InputSource( new StringReader( l_input ) ) );
		} catch ( IOException l_ioe ) {
			throw new InternalException( "ArrayDeadProperty:81", l_ioe );
		} catch ( SAXException l_se ) {
			throw new InternalException( "ArrayDeadProperty:83", l_se );
		}

		// Only direct children of the synthetic root are examined; whitespace text between
		// elements is skipped.
		Element l_rootNode = l_doc.getDocumentElement();
		NodeList l_propNodes = l_rootNode.getChildNodes();

		List<String> l_values = new ArrayList<String>();

		for ( int i = 0; i < l_propNodes.getLength(); ++i ) {
			Node l_propNode = l_propNodes.item( i );

			if ( l_propNode instanceof Text ) {
				// IGNORE
			} else if ( l_propNode instanceof Element ) {
				Element l_propElement = (Element)l_propNode;
				String l_propName = l_propElement.getLocalName();

				// Every element must carry the expected local name; a single mismatch rejects the
				// whole input.
				if ( ! l_propName.equals( p_type ) )
					throw new InternalException( "ArrayDeadProperty:120" );

				// the element must be in the XML Schema namespace
				String l_namespaceName = l_propElement.getNamespaceURI();
				// getNamespaceURI is null for an element without a namespace, so the lookup here
				// is handed that null.
				Namespace l_namespace = Namespace.find( l_namespaceName );

				if (! l_namespace.equals( Namespace.findXmlSchemaNamespace() ) )
					throw new InternalException( "ArrayDeadProperty:123" );

				// get the array values
				NodeList l_childNodes = l_propElement.getChildNodes();

				// Each array element may contain text only. A nested element or another node type,
				// such as a comment, rejects the input. Each text child is kept as its own value,
				// so an empty element yields no value at all.
				for ( int j = 0; j < l_childNodes.getLength(); ++j ) {
					if ( l_childNodes.item( j ) instanceof Element ) {
						throw new InternalException( "ArrayDeadProperty:139"	);
					} else if ( l_childNodes.item( j ) instanceof Text ) {
						l_values.add( l_childNodes.item(j).getNodeValue() );
					} else
						throw new InternalException( "ArrayDeadProperty:145 " );
				}
			}
		}

		// Empty input, or input holding only text, gives an empty array rather than an error.
		return l_values.toArray( new String[ l_values.size() ] );
	}

	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/properties/ArrayDeadProperty.java#13 $");
	}
}
