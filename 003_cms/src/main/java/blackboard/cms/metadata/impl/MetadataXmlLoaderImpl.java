/*
 * Reads an XML metadata tree whose root is "lom" into a list of metadata objects, one for each
 * relation's resource element. Every catalogentry supplies a name (catalog), a value (langstring)
 * and a type. The name is matched against the definition map from MetadataManagerImpl, and any
 * unknown name that is not reserved gets a new custom definition added to that map. The
 * InputStream overload parses the stream and delegates, so any failure in parsing or loading,
 * including a wrong root, reaches the caller as a PersistenceException.
 */
package blackboard.cms.metadata.impl;

import blackboard.cms.metadata.MetadataAttributeUtil;
import blackboard.cms.metadata.MetadataXmlLoader;
import blackboard.cms.metadata.BridelinMetadata;
import blackboard.persist.DataType;
import blackboard.persist.content.metadata.impl.MetadataXmlDef;
import blackboard.persist.PersistenceException;
import blackboard.persist.metadata.AttributeDefinition;
import blackboard.persist.metadata.PropertyAttributeDefinition;
import blackboard.persist.metadata.service.EntityTypeRegistryFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.xml.XmlUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MetadataXmlLoaderImpl implements MetadataXmlLoader, MetadataXmlDef {

  public List<BridelinMetadata> load(Element xmlDoc)
      throws IllegalArgumentException, PersistenceException {
    List<BridelinMetadata> mdList = new ArrayList<BridelinMetadata>();
    // The root name must match "lom" exactly, case included, and the check runs before any
    // definition is created.
    if (!xmlDoc.getNodeName().equals("lom")) {
      throw new IllegalArgumentException();
    }
    Element generalElement = XmlUtil.getFirstNamedElement(xmlDoc, "general");
    if (generalElement != null) {
      // The general section is passed a scratch metadata object that is then discarded, so a
      // catalog entry there only registers a new definition when needed; its value is not
      // returned.
      createCatalogEntrySet(generalElement, new BridelinMetadata());
    }
    // Each relation node holds one resource element
    NodeList elements = xmlDoc.getElementsByTagName("relation");
    // getElementsByTagName searches every descendant, so relation elements nested at any depth are
    // each turned into a result.
    for (int cnt = 0; cnt < elements.getLength(); cnt++) {
      Element elemObj = (Element) elements.item(cnt);
      elemObj = XmlUtil.getFirstNamedElement(elemObj, "resource");
      String identifier = XmlUtil.getElementValue(elemObj, "identifier");
      BridelinMetadata md = new BridelinMetadata();
      createCatalogEntrySet(elemObj, md);
      // The identifier is set after the entries are marshalled, and the list keeps document order.
      md.setIdentifier(identifier);
      mdList.add(md);
    }
    return mdList;
  }

  /**
   * Creates a key value pair set of string metadata
   * 
   * @param rootElement
   * @param mdObj
   * @throws PersistenceException
   */
  private void createCatalogEntrySet(Element rootElement, BridelinMetadata mdObj) throws PersistenceException {
    // Definitions created below are put into this map, so a later entry with the same catalog
    // name, in this call or the next, finds and reuses them.
    HashMap<String, AttributeDefinition> propMap = MetadataManagerImpl.getDefinitions();
    NodeList elements = rootElement.getElementsByTagName("catalogentry");
    for (int cnt = 0; cnt < elements.getLength(); cnt++) {
      Element elemObj = (Element) elements.item(cnt);
      String name = XmlUtil.getElementValue(elemObj, "catalog");
      String value = XmlUtil.getElementValue(elemObj, "langstring");
      String type = XmlUtil.getElementValue(elemObj, "type");
      AttributeDefinition def;
      if (!propMap.containsKey(name)) {
        // A reserved name bypasses definitions entirely: the raw string is stored in the Bb
        // attributes and marshalling is skipped.
        if (MetadataManagerImpl.isReserved(name)) {
          mdObj.getBbAttributes().setString(name, value);
          continue;
        } else {
          String label = name;
          boolean isExternal = false;
          boolean isAvailable = true;
          DataType entityDataType = EntityTypeRegistryFactory.getInstance().getDataType("xythosmetadata");
          // Enum.valueOf needs the exact constant name and throws outside the try, so a bad type
          // is not wrapped here; a missing type gives a NullPointerException.
          PropertyAttributeDefinition.ValueType valueType = PropertyAttributeDefinition.ValueType.valueOf(type);

          try {
            propMap.put(
                name,
                MetadataAttributeUtil.createCustomDefinition(name, label, entityDataType, valueType, "",
                    isExternal, false, isAvailable));
          } catch (Exception exc) {
            throw new PersistenceException("createCatalogEntrySet", exc);
          }
        }
      }
      def = propMap.get(name);
      // Converts the string value according to the definition and stores it on mdObj.
      MetadataManagerImpl.marshallStringToAttribute(def, value, mdObj);
    }
  }

  public List<BridelinMetadata> load(InputStream is) throws IllegalArgumentException, PersistenceException {
    try {
      return load(XmlUtil.createDocFromInputStream(is).getDocumentElement());
    } catch (Exception e) {
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("common");
      // The message comes from the "common" bundle, and the original exception stays attached as
      // the cause.
      throw new PersistenceException(bundle.getString("common.error.parse.input.stream"), e);
    }

  }

}
