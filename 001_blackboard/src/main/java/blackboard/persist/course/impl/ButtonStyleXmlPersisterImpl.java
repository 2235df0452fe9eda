package blackboard.persist.course.impl;

import blackboard.data.course.ButtonStyle;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.ButtonStyleXmlPersister;
import blackboard.persist.impl.BaseXmlPersister;
import blackboard.xml.XmlUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a button style as the BUTTON element of course XML.
 */
public class ButtonStyleXmlPersisterImpl extends BaseXmlPersister implements ButtonStyleXmlPersister, ButtonStyleXmlDef
{
  @Override
  public Element persist(ButtonStyle buttonStyle, Document doc) throws PersistenceException
  {
    Element rootElement = doc.createElement("BUTTON");
    persistId(buttonStyle, rootElement);
    // Type and shape are written as external strings, which the loader reads back with
    // fromExternalString.
    XmlUtil.buildChildValueElement(doc, rootElement, "TYPE", buttonStyle.getType().toExternalString());
    XmlUtil.buildChildValueElement(doc, rootElement, "SHAPE", buttonStyle.getShape().toExternalString());
    XmlUtil.buildChildValueElement(doc, rootElement, "TEXTCOLOR", buttonStyle.getTextColor());
    XmlUtil.buildChildValueElement(doc, rootElement, "NAME", buttonStyle.getName());
    // Writes the persistent form of the description rather than getDescription().
    XmlUtil.buildChildValueElement(doc, rootElement, "DESCRIPTION", buttonStyle.getPersistentDescription());
    return rootElement;
  }
}
