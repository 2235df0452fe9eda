package blackboard.platform.contentsystem.manager;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.platform.contentsystem.data.IMetadataPickerAttributeValues;
import blackboard.platform.contentsystem.data.IMetadataPickerUserPreference;

import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This service stores, renders and marshals metadata attached to content system paths such as
 * xid-3_1/topic1/info.htm.
 */
public interface MetadataManager
{
  /**
   * This is a String.format template whose single %s is a CSS class name. It opens a div and does
   * not close it, so the renderer must append the closing tag.
   */
  public String METADATA_LINE_HEADER = "<div class='%s'>";
  /**
   * The first %s is the attribute label and the second is its value, for example
   * "<p><span>Author:</span>Smith</p>".
   */
  public String METADATA_LINE_TEMPLATE = "<p><span>%s:</span>%s</p>";

  /**
   * Codes map to constants by position: CC is COURSECONTENT, DB is DISCUSSIONBOARD and PF is
   * PORTFOLIOS. Reordering either list changes what stored codes mean.
   */
  @EnumValueMapping(values = { "CC", "DB", "PF" })
  public enum ContentArea
  {
    COURSECONTENT, DISCUSSIONBOARD, PORTFOLIOS;
    // This returns the constant name, such as "COURSECONTENT", not the stored two-letter code.
    public String getName()
    {
      return name();
    }

  };

  /**
   * This builds an element for the given preference id, owned by the given Document, so the caller
   * must append it to that same document.
   */
  public Element marshallPickerUserPreferenceElement(Id pickerUserPreferenceId, Document doc);

  public Element marshallPickerAttributeValuesElement(Id pickerAttributeValueId, Document doc);

  /**
   * This returns an untyped Object, so callers must cast it to the type they expect.
   */
  public Object unmarshallPickerUserPreferenceElement(Element element);

  public List<Object> unmarshallPickerAttributeValuesElement(Element element);

  /**
   * Save metadata attributes
   *
   * @param attributeMap
   *          passed in properties object containing key value pair of attribute value
   * @param path
   *          location of the file or folder. Example: xid-3_1/topic1/info.htm
   * @throws PersistenceException
   */
  public void saveMetadata(Properties attributeMap, String path) throws PersistenceException;

  /**
   * Save the user preference and attribute values.
   *
   * @param pref the user preference
   * @param values the attribute values
   * @param userId the userId
   * @throws PersistenceException is thrown when database persistence fails.
   */
  public void saveMetadataAndUserPreferences(IMetadataPickerUserPreference pref,
      List<IMetadataPickerAttributeValues> values, Id userId) throws PersistenceException;

  /**
   * Return the metadata HTML rendering for display in browser.
   *
   * @param userId
   * @param path
   * @param contentArea
   * @return
   */
  public String displayMetadata(Id userId, String path, ContentArea contentArea);

  /**
   * Save the user preference and attribute values.
   *
   * @param contentArea   the content area
   * @throws PersistenceException is thrown when database persistence fails.
   */
  public void saveMetadataAndUserPreferences(String userId, Id instanceId, String path, String xmlString, ContentArea contentArea) throws PersistenceException;

  /**
   * Save the user preference and attribute values.
   *
   * @param contentArea   the content area
   * @throws PersistenceException is thrown when database persistence fails.
   */
  public void saveMetadataAndUserPreferences(Map<String, String> map, Id instanceId, String path, String user, ContentArea contentArea) throws PersistenceException;

  /**
   * Return the attributes content HTML rendering for the passed in path
   *
   * @param path
   *          fully qualified path inside the content system. e.g. xid-3_1/topic1/info.htm
   */
  public String getMetadataAttributesContent(String path) throws Exception;

  /**
   * @param metadataAttributes
   *          the metadata attributes, key = attribute value, value = the attribute value html
   * @param path
   *          fully qualified path to the file/folder
   * @return Returns the metadata HTML based on the metadata passed in
   * @throws Exception
   */
  public StringBuilder renderStatic(Map<String, String> metadataAttributes, String path) throws Exception;

  /**
   * @param type
   * @param attributes
   * @param actionGuidStr
   * @return Returns the metadata HTML based on the attributes passed in
   * @throws Exception
   */
  public StringBuilder renderDynamic(String type, Map<String, String> attributes, String actionGuidStr) throws Exception;

  /**
   * Get the metadata that matches the artifact and generate the HTML
   *
   * @param artifactIdStr the artifact id
   * @param attributes the attributes
   * @param actionGuidStr the guid
   * @return
   * @throws Exception
   */
  public StringBuilder getMetadataPickerArtifactValue(String artifactIdStr, Map<String, String> attributes, String actionGuidStr) throws Exception;

  /**
   * Remove the SOG alignment attributes.
   * 
   * @param cmsIds
   *            is the file ids
   * @param connection
   * @throws PersistenceException
   */
  void removeSOGAlignmentAttributes(List<Id> cmsIds, Connection connection) throws PersistenceException;
}
