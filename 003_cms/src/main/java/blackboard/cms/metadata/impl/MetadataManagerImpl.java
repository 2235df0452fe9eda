package blackboard.cms.metadata.impl;

import blackboard.cms.metadata.BridelinMetadata;
import blackboard.cms.metadata.MetadataAttribute;
import blackboard.cms.metadata.MetadataPickerAttributeValues;
import blackboard.cms.metadata.MetadataPickerUserPreference;
import blackboard.cms.util.CMSDatabaseUtil;
import blackboard.persist.Id;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.contentsystem.data.IMetadataPickerAttributeValues;
import blackboard.platform.contentsystem.data.IMetadataPickerUserPreference;
import blackboard.platform.contentsystem.data.ResourceURL;
import blackboard.platform.contentsystem.manager.MetadataManager;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.XSSUtil;
import blackboard.xml.XmlUtil;
import blackboard.cms.metadata.MetadataAttributeUtil;
import blackboard.persist.PersistenceException;
import blackboard.persist.metadata.AttributeDefinition;
import blackboard.persist.metadata.PropertyAttributeDefinition;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Definitions and values of content system metadata. Reserved names are the metadata object's own
 * attributes; the list holds the identifier only.
 * <p>
 * As the content system's MetadataManager it keeps the attributes of files and folders by path
 * (table cms_metadata_attribute) and the metadata picker's choices (cms_metadata_picker_pref,
 * cms_metadata_picker_value), and renders attributes as HTML.
 */
public class MetadataManagerImpl implements MetadataManager
{
  /** Names of the alignment (standards, outcomes, goals) attributes start with this. */
  public static final String SOG_ATTRIBUTE_PREFIX = "sog";

  /**
   * The table mappings are built once from each class's annotations and shared by every instance.
   */
  private static final DbObjectMap ATTRIBUTE_MAP = AnnotationMappingFactory.getMap(MetadataAttribute.class);
  private static final DbObjectMap PREFERENCE_MAP = AnnotationMappingFactory.getMap(MetadataPickerUserPreference.class);
  private static final DbObjectMap VALUE_MAP = AnnotationMappingFactory.getMap(MetadataPickerAttributeValues.class);

  /**
   * Only this exact, case-sensitive name is reserved; "Identifier" is not.
   */
  private static final Set<String> RESERVED = new HashSet<String>(Arrays.asList("identifier"));

  /**
   * @return a new map of the custom definitions known so far, by name
   */
  public static HashMap<String, AttributeDefinition> getDefinitions() throws PersistenceException
  {
    // A copy, so callers may add or remove entries without changing the map that
    // getCustomDefinitions returns.
    return new HashMap<String, AttributeDefinition>(MetadataAttributeUtil.getCustomDefinitions());
  }

  public static boolean isReserved(String name)
  {
    return RESERVED.contains(name);
  }

  /**
   * Sets the value given as text on the metadata object, converted to the definition's value type
   * (text for the string and other types). Nothing is set on a null metadata object.
   */
  public static void marshallStringToAttribute(AttributeDefinition def, String value, BridelinMetadata md)
      throws PersistenceException
  {
    // A null definition is skipped in the same way, with nothing set and no error.
    if (md == null || def == null)
    {
      return;
    }
    // A null value, a definition that is not a PropertyAttributeDefinition, or a value type not
    // listed below keeps the text unchanged.
    Object obj = value;
    try
    {
      if (value != null && def instanceof PropertyAttributeDefinition)
      {
        switch (((PropertyAttributeDefinition) def).getValueType())
        {
          case Boolean:
            // Boolean.valueOf never fails. Any text other than "true" in any case, such as "yes"
            // or "1", gives false.
            obj = Boolean.valueOf(value.trim());
            break;
          case Integer:
            // Values are trimmed first, so " 42 " parses. "4.2" or "3000000000" does not fit an
            // Integer and ends in the PersistenceException below.
            obj = Integer.valueOf(value.trim());
            break;
          case Long:
            obj = Long.valueOf(value.trim());
            break;
          case Float:
            // Float.valueOf also accepts forms like "1e3" and "NaN".
            obj = Float.valueOf(value.trim());
            break;
          default:
            break;
        }
      }
    }
    catch (NumberFormatException e)
    {
      throw new PersistenceException("Value of " + def.getName() + " is not a number: " + value, e);
    }
    md.setAttributeValue(def.getName(), obj);
  }

  // MetadataManager

  /**
   * @return the attributes of the resource at the path, by name, in the order they were saved
   */
  @SuppressWarnings("unchecked")
  public Map<String, String> loadAttributes(String path) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ATTRIBUTE_MAP);
    query.addWhere("path", path);
    // Rows come back by id into a LinkedHashMap. If a name repeats, the later value wins but the
    // name keeps its first position.
    query.addOrderBy("id");
    query.run();
    Map<String, String> result = new LinkedHashMap<String, String>();
    for (MetadataAttribute attribute : (List<MetadataAttribute>) query.getResults())
    {
      result.put(attribute.getName(), attribute.getValue());
    }
    return result;
  }

  /**
   * Replaces the attributes of the resource at the path.
   */
  public void saveMetadata(Properties attributeMap, String path) throws PersistenceException
  {
    Map<String, String> map = new LinkedHashMap<String, String>();
    // stringPropertyNames includes the Properties defaults and skips entries whose key or value is
    // not a String. Its order is not the order the entries were put in.
    for (String name : attributeMap.stringPropertyNames())
    {
      map.put(name, attributeMap.getProperty(name));
    }
    saveAttributes(map, path);
  }

  private void saveAttributes(Map<String, String> attributes, String path) throws PersistenceException
  {
    // Every attribute of the path is deleted first, so names missing from the map are dropped. An
    // empty map leaves the path with no attributes.
    DeleteQuery delete = new DeleteQuery(ATTRIBUTE_MAP);
    delete.getCriteria().add(delete.getCriteria().equal("path", path));
    delete.run(null);
    for (Map.Entry<String, String> entry : attributes.entrySet())
    {
      MetadataAttribute attribute = new MetadataAttribute();
      attribute.setPath(path);
      attribute.setName(entry.getKey());
      attribute.setValue(entry.getValue());
      CMSDatabaseUtil.doPersist(ATTRIBUTE_MAP, attribute, null);
    }
  }

  public void saveMetadataAndUserPreferences(IMetadataPickerUserPreference pref,
                                             List<IMetadataPickerAttributeValues> values, Id userId)
      throws PersistenceException
  {
    // The preference and each value must be the implementation classes, or the casts throw
    // ClassCastException.
    MetadataPickerUserPreference preference = (MetadataPickerUserPreference) pref;
    preference.setUserId(userId);
    // The preference is saved before its values so that a new preference has the id the values are
    // tied to.
    CMSDatabaseUtil.doPersist(PREFERENCE_MAP, preference, null);
    // The preference's earlier values are removed, so the list replaces them and does not add to
    // them.
    DeleteQuery delete = new DeleteQuery(VALUE_MAP);
    delete.getCriteria().add(delete.getCriteria().equal("preferenceId", preference.getId()));
    delete.run(null);
    for (IMetadataPickerAttributeValues value : values)
    {
      MetadataPickerAttributeValues attributeValue = (MetadataPickerAttributeValues) value;
      attributeValue.setPreferenceId(preference.getId());
      CMSDatabaseUtil.doPersist(VALUE_MAP, attributeValue, null);
    }
  }

  /**
   * @param xmlString the picked values as catalog entries: &lt;catalogentry&gt;&lt;catalog&gt;name&lt;/catalog&gt;
   *          &lt;langstring&gt;value&lt;/langstring&gt;&lt;/catalogentry&gt;
   */
  public void saveMetadataAndUserPreferences(String userId, Id instanceId, String path, String xmlString,
                                             ContentArea contentArea) throws PersistenceException
  {
    Map<String, String> map = new LinkedHashMap<String, String>();
    try
    {
      // Parse errors and a null xmlString are both caught below and rethrown as a
      // PersistenceException.
      Element root = XmlUtil.createDocFromInputStream(new ByteArrayInputStream(xmlString.getBytes(StandardCharsets.UTF_8)))
          .getDocumentElement();
      // Matches catalogentry elements at any depth. When a catalog name repeats, the last entry's
      // value is kept.
      NodeList entries = root.getElementsByTagName("catalogentry");
      for (int i = 0; i < entries.getLength(); i++)
      {
        Element entry = (Element) entries.item(i);
        map.put(XmlUtil.getElementValue(entry, "catalog"), XmlUtil.getElementValue(entry, "langstring"));
      }
    }
    catch (Exception e)
    {
      throw new PersistenceException("Could not read the metadata of " + path, e);
    }
    // The userId text is passed as the user-name parameter and is looked up by name.
    saveMetadataAndUserPreferences(map, instanceId, path, userId, contentArea);
  }

  /**
   * Saves the values as the resource's attributes and as the user's choices for the object.
   *
   * @param user the user name
   */
  public void saveMetadataAndUserPreferences(Map<String, String> map, Id instanceId, String path, String user,
                                             ContentArea contentArea) throws PersistenceException
  {
    // Attributes are replaced before the user is looked up. A failure from here on leaves the new
    // attributes saved without the user's choices.
    saveAttributes(map, path);
    Id userId = UserDbLoader.Default.getInstance().loadByUserName(user).getId();
    // There is at most one preference per user, instance and content area. An existing one is
    // reused and only its path changes.
    MetadataPickerUserPreference preference = loadPreference(userId, instanceId, contentArea);
    if (preference == null)
    {
      preference = new MetadataPickerUserPreference();
      preference.setInstanceId(instanceId);
      preference.setContentArea(contentArea);
    }
    preference.setPath(path);
    List<IMetadataPickerAttributeValues> values = new ArrayList<IMetadataPickerAttributeValues>();
    // The choices are built from the same map, so the attributes and the picker values hold the
    // same names and values.
    for (Map.Entry<String, String> entry : map.entrySet())
    {
      MetadataPickerAttributeValues value = new MetadataPickerAttributeValues();
      value.setName(entry.getKey());
      value.setValue(entry.getValue());
      values.add(value);
    }
    saveMetadataAndUserPreferences(preference, values, userId);
  }

  private MetadataPickerUserPreference loadPreference(Id userId, Id instanceId, ContentArea contentArea)
      throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(PREFERENCE_MAP);
    query.addWhere("userId", userId);
    query.addWhere("instanceId", instanceId);
    query.addWhere("contentArea", contentArea);
    query.run();
    return (MetadataPickerUserPreference) query.getResult();
  }

  @SuppressWarnings("unchecked")
  private List<MetadataPickerAttributeValues> loadValues(Id preferenceId) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(VALUE_MAP);
    query.addWhere("preferenceId", preferenceId);
    query.addOrderBy("id");
    query.run();
    return new ArrayList<MetadataPickerAttributeValues>(query.getResults());
  }

  /**
   * @return the attributes of the resource, in a block whose class names the content area
   */
  public String displayMetadata(Id userId, String path, ContentArea contentArea)
  {
    try
    {
      // A PersistenceException is logged and gives an empty string. A null content area is not
      // caught.
      return render(String.format(METADATA_LINE_HEADER, "metadata " + contentArea.getName().toLowerCase()),
                    loadAttributes(path)).toString();
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logError("Could not load the metadata of " + path, e);
      return "";
    }
  }

  public String getMetadataAttributesContent(String path) throws Exception
  {
    return renderStatic(loadAttributes(path), path).toString();
  }

  public StringBuilder renderStatic(Map<String, String> metadataAttributes, String path) throws Exception
  {
    return render(String.format(METADATA_LINE_HEADER, "metadata"), metadataAttributes);
  }

  /**
   * @return the attributes in a block of the type's class, inside one that carries the action's id
   */
  public StringBuilder renderDynamic(String type, Map<String, String> attributes, String actionGuidStr) throws Exception
  {
    // The id and the type are escaped because they go into HTML attributes.
    StringBuilder html = new StringBuilder("<div id=\"").append(XSSUtil.escape(actionGuidStr)).append("\">");
    html.append(render(String.format(METADATA_LINE_HEADER, XSSUtil.escape(type)), attributes));
    return html.append("</div>");
  }

  /**
   * @return the artifact's attributes, those asked for given their values, rendered as a block
   */
  public StringBuilder getMetadataPickerArtifactValue(String artifactIdStr, Map<String, String> attributes,
                                                      String actionGuidStr) throws Exception
  {
    // Given attributes replace stored ones of the same name in place. New names are appended after
    // the stored ones.
    Map<String, String> values = loadAttributes(ResourceURL.CONTENT_SYSTEM_UID_KEY + artifactIdStr);
    values.putAll(attributes);
    return renderDynamic("artifact", values, actionGuidStr);
  }

  private static StringBuilder render(String header, Map<String, String> attributes)
  {
    // The closing tag appended below pairs with the element the header opens.
    StringBuilder html = new StringBuilder(header);
    for (Map.Entry<String, String> entry : attributes.entrySet())
    {
      // Names and values are escaped because they come from stored or caller-supplied text.
      html.append(String.format(METADATA_LINE_TEMPLATE, XSSUtil.escape(entry.getKey()), XSSUtil.escape(entry.getValue())));
    }
    return html.append("</div>");
  }

  /**
   * Removes the alignment attributes of the files of the given ids (their "xid-" paths).
   */
  public void removeSOGAlignmentAttributes(List<Id> cmsIds, Connection connection) throws PersistenceException
  {
    for (Id id : cmsIds)
    {
      // The leading underscore of the external id is removed, e.g. "_123_1" becomes "123_1" after
      // the prefix.
      String path = ResourceURL.CONTENT_SYSTEM_UID_KEY + id.toExternalString().replaceFirst("^_", "");
      // The names are read outside the caller's connection. Each delete then runs on that
      // connection.
      for (String name : loadAttributes(path).keySet())
      {
        // The prefix test is case-sensitive: "sogGoal" is removed, "SOGGoal" is not.
        if (name.startsWith(SOG_ATTRIBUTE_PREFIX))
        {
          DeleteQuery delete = new DeleteQuery(ATTRIBUTE_MAP);
          delete.getCriteria().add(delete.getCriteria().equal("path", path));
          delete.getCriteria().add(delete.getCriteria().equal("name", name));
          delete.run(connection);
        }
      }
    }
  }

  public Element marshallPickerUserPreferenceElement(Id pickerUserPreferenceId, Document doc)
  {
    try
    {
      SimpleSelectQuery query = new SimpleSelectQuery(PREFERENCE_MAP);
      query.addWhere("id", pickerUserPreferenceId);
      query.run();
      MetadataPickerUserPreference preference = (MetadataPickerUserPreference) query.getResult();
      if (preference == null)
      {
        // Gives null when no preference has the id. A load failure is logged and also gives null.
        return null;
      }
      Element element = doc.createElement("pickerUserPreference");
      element.setAttribute("id", preference.getId().toExternalString());
      element.setAttribute("userId", preference.getUserId().toExternalString());
      element.setAttribute("instanceId", preference.getInstanceId().toExternalString());
      element.setAttribute("path", preference.getPath());
      // The enum name is written so that unmarshallPickerUserPreferenceElement can read it back
      // with valueOf.
      element.setAttribute("contentArea", preference.getContentArea().name());
      return element;
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logError("Could not load picker preference " + pickerUserPreferenceId, e);
      return null;
    }
  }

  public Element marshallPickerAttributeValuesElement(Id pickerAttributeValueId, Document doc)
  {
    try
    {
      Element element = doc.createElement("pickerAttributeValues");
      // The id is used as a preference id: the element lists the values of that preference.
      element.setAttribute("preferenceId", pickerAttributeValueId.toExternalString());
      for (MetadataPickerAttributeValues value : loadValues(pickerAttributeValueId))
      {
        Element child = doc.createElement("value");
        child.setAttribute("name", value.getName());
        child.setTextContent(value.getValue());
        element.appendChild(child);
      }
      return element;
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logError("Could not load picker values " + pickerAttributeValueId, e);
      return null;
    }
  }

  /**
   * @return a new (unsaved) MetadataPickerUserPreference of the element's path and content area
   */
  public Object unmarshallPickerUserPreferenceElement(Element element)
  {
    // Only path and content area are read back. The id, user and instance written by the
    // marshaller must be set by the caller.
    MetadataPickerUserPreference preference = new MetadataPickerUserPreference();
    preference.setPath(element.getAttribute("path"));
    // An unknown or missing contentArea attribute makes valueOf throw IllegalArgumentException.
    preference.setContentArea(ContentArea.valueOf(element.getAttribute("contentArea")));
    return preference;
  }

  /**
   * @return new (unsaved) MetadataPickerAttributeValues, one for each value of the element
   */
  public List<Object> unmarshallPickerAttributeValuesElement(Element element)
  {
    List<Object> result = new ArrayList<Object>();
    // Matches value elements at any depth below the element.
    NodeList children = element.getElementsByTagName("value");
    for (int i = 0; i < children.getLength(); i++)
    {
      Element child = (Element) children.item(i);
      MetadataPickerAttributeValues value = new MetadataPickerAttributeValues();
      value.setName(child.getAttribute("name"));
      value.setValue(child.getTextContent());
      result.add(value);
    }
    return result;
  }
}
