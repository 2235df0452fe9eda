/*
 * Reads CourseNavigationApplication objects from XML, either one NAVIGATIONAPPLICATION element or
 * a NAVIGATIONAPPLICATIONS container of them, from a DOM element or a stream. The stream methods
 * parse a document and pass its root to the element methods. Those check the element name and then
 * read the id, application, label and the optional flags.
 */
package blackboard.persist.navigation.impl;

import blackboard.data.navigation.CourseNavigationApplication;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.BaseXmlLoader;
import blackboard.persist.navigation.CourseNavigationApplicationXmlLoader;
import blackboard.xml.XmlUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CourseNavigationApplicationXmlLoaderImpl
				extends BaseXmlLoader
				implements CourseNavigationApplicationXmlLoader, CourseNavigationApplicationXmlDef
{
	public CourseNavigationApplication load(Element source) 
      throws IllegalArgumentException, PersistenceException										       
	{
		// A wrong element name throws IllegalArgumentException with no message, before any object
		// is built.
		if(!source.getNodeName().equals(STR_XML_NAVIGATIONAPPLICATION)) {throw new IllegalArgumentException();}
		CourseNavigationApplication obj = new CourseNavigationApplication();
		obj.setId(loadId(obj.getDataType(), source));
		obj.setApplication(XmlUtil.getValueElementValue(source, STR_XML_APPLICATION));
		obj.setLabel(XmlUtil.getValueElementValue(source, STR_XML_LABEL));
		// FLAGS is optional; when it is absent, the three flags keep the values a new
		// CourseNavigationApplication starts with.
		final Element e = XmlUtil.getFirstNamedElement(source, "FLAGS", false);
		if(e != null)
		{
			obj.setIsEnabled(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(e, STR_XML_ISENABLED), obj.getIsEnabled()));
			obj.setAllowObservers(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(e, STR_XML_ALLOWOBSERVERS), obj.getAllowObservers()));
			obj.setAllowGuests(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(e, STR_XML_ALLOWGUESTS), obj.getAllowGuests()));
		}
		return obj;
	}

	public CourseNavigationApplication load(InputStream source) 
      throws IllegalArgumentException, PersistenceException
	{
		try
		{
			final Document doc = XmlUtil.createDocFromInputStream(source);
			return load(doc.getDocumentElement());
		}
		catch(Exception e)
		{
			// The catch takes every exception, so a parse error and a wrong root name both come
			// out as PersistenceException with the cause attached.
			throw new PersistenceException("Unable to parse provided InputStream.", e);
		}		
	}

	public List<CourseNavigationApplication> loadList(Element source) 
      throws IllegalArgumentException, PersistenceException
								        
	{
		if(!source.getNodeName().equals(STR_XML_NAVIGATIONAPPLICATIONS)) {throw new IllegalArgumentException();}
		final List<CourseNavigationApplication> l = new ArrayList<CourseNavigationApplication>();
		final NodeList childList = source.getChildNodes();
		for(int nLoop = 0; nLoop < childList.getLength(); nLoop++)
		{
			final Node childNode = childList.item(nLoop);
			// Only direct element children with the single-item name are loaded, in document
			// order; text nodes and other elements are skipped, and a container with none yields
			// an empty list.
			if(childNode instanceof Element && childNode.getNodeName().equals(STR_XML_NAVIGATIONAPPLICATION))
			{
				l.add(load((Element)childNode));
			}
		}
		return l;
	}

	public List<CourseNavigationApplication> loadList(InputStream source) 
      throws IllegalArgumentException, PersistenceException
	{
		try
		{
			final Document doc = XmlUtil.createDocFromInputStream(source);
			return loadList(doc.getDocumentElement());
		}
		catch(Exception e)
		{
			throw new PersistenceException("Unable to parse provided InputStream.", e);
		}		
	}
}
