/*
 * Builds a Metadata object from a METADATA XML element, reading language, description, format,
 * restriction text, flags, dates, catalog entries and contributors. The InputStream overload
 * parses the stream into a DOM document and passes its root element to the Element overload. Every
 * catalog entry and contributor gets a freshly generated id and is linked to the metadata's id, so
 * that id has to be loaded before either list is built. The element names read here match the ones
 * MetadataXmlPersisterImpl writes, so the two classes must change together.
 */
package blackboard.persist.content.metadata.impl;

import blackboard.data.content.metadata.CatalogEntry;
import blackboard.data.content.metadata.Contributor;
import blackboard.data.content.metadata.Format;
import blackboard.data.content.metadata.Metadata;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.metadata.MetadataXmlLoader;
import blackboard.persist.impl.BaseXmlLoader;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.xml.XmlUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MetadataXmlLoaderImpl extends BaseXmlLoader implements MetadataXmlLoader, MetadataXmlDef
{


  @Override
  public Metadata load(Element rootElement) throws IllegalArgumentException, PersistenceException
  {
    // The root must be named exactly METADATA, with matching case; any other element is rejected
    // with an IllegalArgumentException that carries no message.
    if (!rootElement.getNodeName().equals("METADATA")) {
      throw new IllegalArgumentException();
    }
    Metadata obj = new Metadata();
    // The id is set first because the catalog entries and contributors below copy it as their
    // metadata id.
    obj.setId(loadId(obj.getDataType(), rootElement));
    obj.setLanguage(XmlUtil.getElementValue(rootElement, "LANGUAGE"));
    obj.setDescription(XmlUtil.getElementValue(rootElement, "DESCRIPTION"));
    String strFormat = XmlUtil.getElementValue(rootElement, "FORMAT");

    // A missing or empty FORMAT leaves the format unset rather than wrapping an empty value in a
    // Format.
    if (strFormat != null && strFormat.length() != 0) {
      Format format = new Format();
      format.setValue(strFormat);
      obj.setFormat(format);
    }
    obj.setRestrictionDescription(XmlUtil.getElementValue(rootElement, "RESTRICTIONDESCRIPTION"));
    Element flagsElement = XmlUtil.getFirstNamedElement(rootElement, "FLAGS", false);
    // FLAGS is optional; when it is absent, both flags keep the values a new Metadata starts with.
    if (flagsElement != null) {
      obj.setIsNoCost(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(flagsElement, "ISNOCOST"), obj.getIsNoCost()));
      obj.setHasRestrictions(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(flagsElement, "HASRESTRICTIONS"), obj.getHasRestrictions()));
    }
    loadDates(obj, rootElement);
    Element catElement = XmlUtil.getFirstNamedElement(rootElement, "CATALOG", false);
    if (catElement != null) {
      List<CatalogEntry> list = new ArrayList<CatalogEntry>();
      CatalogEntry catEntry = null;
      int nLoop = 0;
      Element entry = null;
      // getElementsByTagName searches all descendants, not only direct children, so it also
      // collects ENTRY elements nested deeper under CATALOG.
      NodeList entryList = catElement.getElementsByTagName("ENTRY");
      // NodeList.item returns null once the index passes the last node, and that ends the loop;
      // with two ENTRY nodes, items 0 and 1 are loaded and item 2 yields null.
      while ((entry = (Element) entryList.item(nLoop++)) != null) {
        catEntry = new CatalogEntry();
        // The DOM getAttribute returns an empty string, not null, when the attribute is missing.
        catEntry.setValue(entry.getAttribute("value"));
        catEntry.setSource(entry.getAttribute("source"));
        // Entry ids are not read from the XML; each load asks the persistence manager for a new
        // one.
        catEntry.setId(_pm.generateId(CatalogEntry.DATA_TYPE, XmlUtil.createKey()));
        catEntry.setMetadataId(obj.getId());
        list.add(catEntry);
      }
      // An empty CATALOG gives an empty list, while a missing CATALOG leaves the catalog entries
      // unset.
      obj.setCatalogEntries(list);
    }
    Element conElement = XmlUtil.getFirstNamedElement(rootElement, "CONTRIBUTORS", false);
    if (conElement != null) {
      List<Contributor> list = new ArrayList<Contributor>();
      Contributor contrib = null;
      int nLoop = 0;
      Element elt = null;
      NodeList eltList = conElement.getElementsByTagName("CONTRIBUTOR");
      while ((elt = (Element) eltList.item(nLoop++)) != null) {
        contrib = new Contributor();
        // NAME is read as a plain element, while ROLE, ORGANIZATION and DATE are read as value
        // elements, matching how the persister writes them.
        contrib.setName(XmlUtil.getElementValue(elt, "NAME"));
        contrib.setRole(XmlUtil.getValueElementValue(elt, "ROLE"));
        contrib.setOrganization(XmlUtil.getValueElementValue(elt, "ORGANIZATION"));
        contrib.setDate(XmlUtil.getValueElementValue(elt, "DATE"));
        contrib.setId(_pm.generateId(Contributor.DATA_TYPE, XmlUtil.createKey()));
        contrib.setMetadataId(obj.getId());
        list.add(contrib);
      }
      obj.setContributors(list);
    }
    return obj;
  }

  @Override
  public Metadata load(InputStream is) throws IllegalArgumentException, PersistenceException
  {
    try {
      // Any exception raised here is caught, including the IllegalArgumentException for a wrong
      // root, and is rethrown as a PersistenceException with the original as its cause.
      return load(XmlUtil.createDocFromInputStream(is).getDocumentElement());
    }
    catch (Exception e) {
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("common");
      throw new PersistenceException(bundle.getString("common.error.parse.input.stream"), e);
    }
  }
}
