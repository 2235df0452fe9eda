/*
 * Writes a Metadata object as a METADATA DOM element in the given document, using the element
 * layout MetadataXmlLoaderImpl reads back. Scalar fields come first, then a FLAGS block, the
 * dates, and the optional CATALOG and CONTRIBUTORS sections. The element names and the choice
 * between plain and value child elements must stay in step with the loader.
 */
package blackboard.persist.content.metadata.impl;

import blackboard.data.content.metadata.CatalogEntry;
import blackboard.data.content.metadata.Contributor;
import blackboard.data.content.metadata.Format;
import blackboard.data.content.metadata.Metadata;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.metadata.MetadataXmlPersister;
import blackboard.persist.impl.BaseXmlPersister;
import blackboard.xml.XmlUtil;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MetadataXmlPersisterImpl extends BaseXmlPersister implements MetadataXmlPersister, MetadataXmlDef
{
  public MetadataXmlPersisterImpl()
  {
    super();
  }


  @Override
  public Element persist(Metadata obj, Document doc) throws PersistenceException
  {
    Element rootElement = XmlUtil.buildElement(doc, "METADATA", null);
    persistId(obj, rootElement);
    XmlUtil.buildChildElement(doc, rootElement, "LANGUAGE", obj.getLanguage());
    XmlUtil.buildChildElement(doc, rootElement, "DESCRIPTION", obj.getDescription());
    Format format = obj.getFormat();
    // A null format writes no FORMAT element, and the loader then leaves the format unset.
    if (format != null) {
      XmlUtil.buildChildElement(doc, rootElement, "FORMAT", format.getValue());
    }
    XmlUtil.buildChildElement(doc, rootElement, "RESTRICTIONDESCRIPTION", obj.getRestrictionDescription());
    // FLAGS is always written, holding both booleans as "true" or "false" text from
    // String.valueOf.
    Element flagsElement = XmlUtil.buildChildElement(doc, rootElement, "FLAGS", null);
    XmlUtil.buildChildValueElement(doc, flagsElement, "ISNOCOST", String.valueOf(obj.getIsNoCost()));
    XmlUtil.buildChildValueElement(doc, flagsElement, "HASRESTRICTIONS", String.valueOf(obj.getHasRestrictions()));
    persistDates(obj, doc, rootElement);
    // A null list omits CATALOG entirely, while an empty list writes an empty CATALOG, which the
    // loader turns back into an empty list, so the null and empty cases survive a round trip.
    List<CatalogEntry> list = obj.getCatalogEntries();
    if (list != null) {
      Element catElement = XmlUtil.buildChildElement(doc, rootElement, "CATALOG", null);
      Iterator<CatalogEntry> itr = list.iterator();
      while (itr.hasNext()) {
        CatalogEntry entry = itr.next();
        // Only value and source are written as attributes; ids are left out because the loader
        // generates new ones.
        Element entryElement = XmlUtil.buildChildElement(doc, catElement, "ENTRY", null);
        entryElement.setAttribute("value", entry.getValue());
        entryElement.setAttribute("source", entry.getSource());
      }
    }
    List<Contributor> list1 = obj.getContributors();
    if (list1 != null) {
      Element conElement = XmlUtil.buildChildElement(doc, rootElement, "CONTRIBUTORS", null);
      Iterator<Contributor> itr = list1.iterator();
      while (itr.hasNext()) {
        Contributor contrib = itr.next();
        Element contribElement = XmlUtil.buildChildElement(doc, conElement, "CONTRIBUTOR", null);
        // NAME is a plain child element while ROLE, ORGANIZATION and DATE are value elements; the
        // loader reads each with the matching XmlUtil call, so a change on one side needs the same
        // change on the other.
        XmlUtil.buildChildElement(doc, contribElement, "NAME", contrib.getName());
        XmlUtil.buildChildValueElement(doc, contribElement, "ROLE", contrib.getRole());
        XmlUtil.buildChildValueElement(doc, contribElement, "ORGANIZATION", contrib.getOrganization());
        XmlUtil.buildChildValueElement(doc, contribElement, "DATE", contrib.getDate());
      }
    }
    return rootElement;
  }

}
