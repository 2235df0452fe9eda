package blackboard.servlet.form;

import blackboard.persist.Container;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.metadata.AttributeDefinition;
import blackboard.persist.metadata.PropertyAttributeDefinition;
import blackboard.persist.metadata.service.AttributeDefinitionManager;
import blackboard.persist.metadata.service.AttributeDefinitionManagerFactory;
import blackboard.platform.forms.Field;
import blackboard.util.StringUtil;

/**
 * A FieldConverter with convenience methods for subclasses.
 */
public abstract class BaseFieldConverter implements FieldConverter
{
  /**
   * Convenience method to get a value for the specified AttributeDefinition. If
   * the AttributeDefinition is not a property, null is returned.
   * 
   * @param definition
   *          The AttributeDefinition
   * @param obj
   *          The object containing the value
   * @return The attribute value
   * @throws Exception
   */
  protected Object getValue(AttributeDefinition definition, Object obj)
      throws Exception
  {
    if (definition instanceof PropertyAttributeDefinition)
    {
      return ((PropertyAttributeDefinition) definition).getValue(obj);
    }

    return null;
  }

  /**
   * Returns a fully qualified name for this Field to be used for naming the
   * UIComponent
   * 
   * @param theField
   *          The Field
   * @param namespace
   *          The namespace (null or ""). A namespace can be used to further
   *          qualify the Field name and prevent collisions with identical
   *          Field names in the page.
   * @return The fully qualified name of the Field
   */
  protected String getName(Field theField, String namespace)
  {
    StringBuilder sb = new StringBuilder();
    // A null or empty namespace adds nothing. Otherwise it is joined to the attribute name with no
    // separator, so "ns" plus "title" gives "nstitle".
    if (StringUtil.notEmpty(namespace))
    {
      sb.append(namespace);
    }

    sb.append(theField.getAttributeName());

    return sb.toString();
  }

  /**
   * Convenience method to determine if an object's core id has been set (ie no
   * longer is a new, unpersisted object).
   * 
   * @param theField
   *          The Field
   * @param value
   *          The inspected object
   * @return True if the core id has been set and is verified as valid.
   */
  protected boolean isCoreIdSet(Field theField, Object value) throws Exception
  {
    AttributeDefinitionManager attMgr = AttributeDefinitionManagerFactory
        .getInstance();
    // The id definition is looked up on the field's entity type, not on the value's runtime class.
    DataType attrType = theField.getAttribute().getEntityDataType();
    PropertyAttributeDefinition propDef = null;
    try
    {
      // Looked up by the property name "id"; any exception from the lookup leaves propDef null,
      // which is treated as an unset id.
      propDef = attMgr.getPropertyDefinition(attrType, "id");
    }
    catch (Exception ex)
    {
      // a missing id definition is treated as an unset id
    }

    if (propDef == null)
    {
      return false;
    }

    Id id = (Id) getValue(propDef, value);
    if (id == null)
    {
      return false;
    }

    Container container = id.getContainer();
    if (container == null)
    {
      return false;
    }

    // An id counts as set only when it has a container and that container accepts it as valid.
    return container.isValidId(id);
  }
}
