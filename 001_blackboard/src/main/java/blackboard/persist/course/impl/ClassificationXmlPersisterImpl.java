package blackboard.persist.course.impl;

import blackboard.data.course.Classification;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.ClassificationXmlPersister;
import blackboard.persist.impl.BaseXmlPersister;
import blackboard.xml.XmlUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a course classification as the CLASSIFICATION element of course XML.
 */
public class ClassificationXmlPersisterImpl extends BaseXmlPersister implements ClassificationXmlPersister,
    ClassificationXmlDef
{
  @Override
  public Element persist(Classification obj, Document doc) throws PersistenceException
  {
    Element rootElement = doc.createElement("CLASSIFICATION");
    // The parent and data source are not written, so a load gives back only the id, batch uid and
    // title.
    persistId(obj, rootElement);
    XmlUtil.buildChildValueElement(doc, rootElement, "BATCHUID", obj.getBatchUid());
    // Writes the persistent form of the title, under the tag the loader reads.
    XmlUtil.buildChildValueElement(doc, rootElement, "TITLE", obj.getPersistentTitle());
    return rootElement;
  }
}
