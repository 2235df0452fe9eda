/*
 * Turns an attribute value into display text. The constructor stores a definition and an object,
 * and render passes that object to the static renderValue as the entity to read from. renderValue
 * pulls the property value out of the entity and hands it to renderPropertyDefinition. That method
 * chooses the text by enumeration first, then by value type, using the current locale or resource
 * bundles.
 */
package blackboard.servlet.form;

import blackboard.base.FormattedText;
import blackboard.persist.Id;
import blackboard.persist.metadata.AttributeDefinition;
import blackboard.persist.metadata.EnumeratedAttributeDefinition;
import blackboard.persist.metadata.PropertyAttributeDefinition;
import blackboard.persist.metadata.RelationshipAttributeDefinition;
import blackboard.platform.RuntimeBbServiceException;
import blackboard.platform.forms.SelectCourse;
import blackboard.platform.forms.SelectUser;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.servlet.data.FileLocation;
import blackboard.servlet.data.WysiwygText;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.MissingResourceException;

/**
 * A reusable class which translates attribute values into human-readable
 * strings, as appropriate for the value type, using the
 * PropertyAttributeDefinition's PropertyValueType to determine the rendering.
 * 
 * RelationshipAttributeDefinitions are not supported; of the identifier types,
 * only LoadableUserId and LoadableCourseId are rendered.
 */
public class AttributeValueRenderer
{
  /**
   * The second argument is not the attribute value itself; renderValue treats it as the entity
   * that the property is read from.
   */
  public AttributeValueRenderer(AttributeDefinition definition, Object value)
  {
    _definition = definition;
    _value = value;
  }

  public String render()
  {
    return renderValue(_definition, _value);
  }

  /**
   * A null entity gives null. A property definition is read and rendered, and a relationship
   * definition throws. Any other definition type also gives null, because value is never assigned.
   */
  public static String renderValue(AttributeDefinition definition,
      Object entityObject)
  {
    if (entityObject == null)
      return null;

    String value = null;

    if (definition instanceof PropertyAttributeDefinition)
    {
      PropertyAttributeDefinition propDef = (PropertyAttributeDefinition) definition;

      // The property may be null on the entity; renderPropertyDefinition turns a null value into a
      // null result.
      Object attributeValue = propDef.getValue(entityObject);

      value = renderPropertyDefinition(propDef, attributeValue);
    }
    else if (definition instanceof RelationshipAttributeDefinition)
    {
      // RelationshipAttributeDefinitions are currently unsupported by this api
      throw new UnsupportedOperationException(
          "Unable to render RelationshipAttributeDefinitions.");
    }

    return value;
  }

  public static String renderPropertyDefinition(
      PropertyAttributeDefinition definition, Object attributeValue)
      throws MissingResourceException, RuntimeBbServiceException
  {
    if (attributeValue == null)
      return null;

    String value = null;

    // Enumerated definitions map the raw value to its enumerated label. If no enumerated value
    // matches, the result stays null rather than falling back to the raw value.
    if (definition.isEnumerated())
    {
      EnumeratedAttributeDefinition.EnumeratedValue enumValue = ((EnumeratedAttributeDefinition) definition)
          .fromEnumValue(attributeValue);

      if (null != enumValue)
      {
        value = enumValue.getLabel();
      }
    }
    else
    {
      switch (definition.getValueType())
      {
        // A Boolean is shown as the localized yes or no text from the "common" bundle, not as
        // "true" or "false".
        case Boolean:
          String key = null;

          if ((Boolean) attributeValue)
            key = "action.yes";
          else
            key = "action.no";

          value = BundleManagerFactory.getInstance().getBundle("common")
              .getString(key);
          break;
        // Time, Date and DateTime values must be Calendar instances; any other type fails the cast
        // with a ClassCastException.
        case Time:
          value = LocaleManagerFactory.getInstance().getLocale()
              .formatTime(((Calendar) attributeValue).getTime());
          break;
        case Date:
          value = LocaleManagerFactory.getInstance().getLocale()
              .formatDate(((Calendar) attributeValue).getTime());
          break;
        case DateTime:
          value = LocaleManagerFactory.getInstance().getLocale()
              .formatDateTime(((Calendar) attributeValue).getTime());
          break;
        case Enum:
          // enumerated definitions are normally handled above
          value = String.valueOf(attributeValue);
          break;
        // The formatted text is wrapped with no file location, so its display text is built from
        // the value alone.
        case FormattedText:
          WysiwygText text = new WysiwygText((FormattedText) attributeValue,
              (FileLocation) null, (String) null, (String) null);

          value = text.getDisplayText();
          break;
        case Float:
        case Integer:
        case Long:
          // All three numeric types share the locale's number format, so grouping and decimal
          // marks follow the current user's locale.
          NumberFormat f = LocaleManagerFactory.getInstance().getLocale()
              .getNumberFormat();

          value = f.format(attributeValue);
          break;
        case UniqueId:
          String originalValue = (String) attributeValue;

          // Puts a <wbr> break hint after every non-whitespace character so long identifiers can
          // wrap. For example, "ab c" becomes "a<wbr>b<wbr> c<wbr>".
          value = originalValue.replaceAll("(\\S)", "$1<wbr>");
          break;
        case UnlimitedString:
        case LongString:
        case MediumString:
        case ShortString:
          value = (String) attributeValue;
          break;
        case LoadableUserId:
          // Both identifier types must be Id values; they render through the platform selectors'
          // viewable identifier, not the raw id.
          value = new SelectUser(definition)
              .getViewableIdentifier((Id) attributeValue);
          break;
        case LoadableCourseId:
          value = new SelectCourse(definition)
              .getViewableIdentifier((Id) attributeValue);
          break;
        // Any value type not listed above is rejected with a localized error message, rather than
        // returning null.
        default:
          throw new IllegalStateException(BundleManagerFactory.getInstance()
              .getBundle("clp_forms").getString("error.valuetype.undefined"));
      }
    }

    return value;
  }

  /**
   * The value being rendered
   */
  private final Object _value;

  /**
   * The definition to use in order to render the values
   */
  private final AttributeDefinition _definition;
}
