/*
 * Writes CourseNavigationApplication objects as XML with the element names the matching loader
 * reads, so the output can be loaded back: one element per object, or a container holding them in
 * list order.
 */
package blackboard.persist.navigation.impl;

import blackboard.data.navigation.CourseNavigationApplication;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.BaseXmlPersister;
import blackboard.persist.navigation.CourseNavigationApplicationXmlPersister;
import blackboard.xml.XmlUtil;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CourseNavigationApplicationXmlPersisterImpl extends BaseXmlPersister implements
		CourseNavigationApplicationXmlPersister, CourseNavigationApplicationXmlDef
{
	public Element persist(CourseNavigationApplication obj, Document doc) throws PersistenceException
	{
		final Element e = doc.createElement(STR_XML_NAVIGATIONAPPLICATION);
		persistId(obj, e);
		XmlUtil.buildChildValueElement(doc, e, STR_XML_APPLICATION, obj.getApplication());
		// The label element takes getPersistentLabel, which the loader restores through setLabel.
		XmlUtil.buildChildValueElement(doc, e, STR_XML_LABEL, obj.getPersistentLabel());
		Element e2 = XmlUtil.buildChildElement(doc, e, "FLAGS", null);
		// Flags are written as String.valueOf text under a FLAGS element that is always created,
		// so the loader finds it when reading this output.
		XmlUtil.buildChildValueElement(doc, e2, STR_XML_ISENABLED, String.valueOf(obj.getIsEnabled()));
		XmlUtil.buildChildValueElement(doc, e2, STR_XML_ALLOWOBSERVERS, String.valueOf(obj.getAllowObservers()));
		XmlUtil.buildChildValueElement(doc, e2, STR_XML_ALLOWGUESTS, String.valueOf(obj.getAllowGuests()));		
		return e;
	}

	public Element persistList(List<CourseNavigationApplication> list, Document doc)
			throws PersistenceException
	{
		final Element e = doc.createElement(STR_XML_NAVIGATIONAPPLICATIONS);
		for(Iterator<CourseNavigationApplication> i = list.iterator(); i.hasNext();)
			e.appendChild(persist(i.next(), doc));

		return e;
	}
}
