/*
 * Turns a Select form field bound to an enumerated attribute into a SelectElement for rendering.
 * convert reads the stored value from the data object through the inherited getValue and maps it
 * to an enumerated entry. If it finds no entry, it may fall back to the field's default value. It
 * then adds an optional placeholder option, one option per listed value, and copies size, help
 * text and the required flag.
 */
package blackboard.servlet.form.convert;

import blackboard.persist.metadata.EnumeratedAttributeDefinition;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.forms.Select;
import blackboard.platform.forms.SelectBox;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.servlet.form.BaseFieldConverter;
import blackboard.servlet.form.FormElement;
import blackboard.servlet.form.enumeration.SelectElement;
import blackboard.servlet.form.enumeration.SelectOptionElement;

public class SelectElementConverter
  extends BaseFieldConverter
{

  public SelectElementConverter()
  {
  }

  public FormElement convert(Object field, Object obj, String namespace)
    throws Exception
  {
    Select select = (Select)field;
    SelectElement element = new SelectElement();
    element.setIsWritable(select.getIsWritable());
    Object selectedValue = getValue(select.getAttribute(), obj);
    EnumeratedAttributeDefinition enumDef = (EnumeratedAttributeDefinition)select.getAttribute();
    EnumeratedAttributeDefinition.EnumeratedValue enumValue = enumDef.fromEnumValue(selectedValue);
    Object defTag = ContextManagerFactory.getInstance().getContext().getAttribute("no_default");
    // The default is used only when the request context lacks a "no_default" attribute, the stored
    // value matches no enumerated entry, and the inherited isCoreIdSet check is false. For
    // example, a null stored value with none of these set takes the default's enum value, or null
    // when the default string maps to no entry.
    if(defTag == null && enumValue == null && !isCoreIdSet(select, obj))
    {
      EnumeratedAttributeDefinition.EnumeratedValue defaultValueEnum = enumDef.fromExternalString(select.getDefaultValue());
      selectedValue = defaultValueEnum == null ? null : defaultValueEnum.getEnumValue();
    }
    element.setName(getName(select, namespace));
    element.setLabel(select.getLabel());
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("common");
    String selectOne = bundle.getString("dropdown.selectone");
    String selectNone = bundle.getString("dropdown.none");
    boolean isSelectedValueStrEmpty = false;
    // An empty string is treated like null, so the "select one" placeholder is offered for it too.
    if(selectedValue instanceof String && selectedValue.equals(""))
    {
      isSelectedValueStrEmpty = true;
    }

    // SelectBox fields never get a placeholder. Other selects get "select one" when nothing is
    // selected. When a value is selected and the definition's runtime class name equals the term
    // constant, they get "none" instead. Both placeholders submit the empty string.
    if(!(field instanceof SelectBox))
    {
      if(null == selectedValue || isSelectedValueStrEmpty)
      {
        element.addOption(selectOne, "");
      } else
      if(CLASS_TERM_ATTRIBUTEDEFINITION.equals(enumDef.getClass().getName()))
      {
        element.addOption(selectNone, "");
      }
    }
    for(EnumeratedAttributeDefinition.EnumeratedValue value : select.getValues())
    {
      boolean selected = value.getEnumValue().equals(selectedValue);
      // Unavailable values are skipped unless they are the current selection, so a stored value
      // that is no longer available still shows as selected.
      if(!value.isAvailable() && !selected)
      {
        continue;
      }
      String label = value.getLabel();
      String externalString = value.getExternalString();
      SelectOptionElement option = element.addOption(label, externalString);
      option.setIsSelected(selected);
    }

    // A size of zero or less shows every listed value. The count includes skipped unavailable
    // values and excludes any placeholder.
    if(select.getSize() <= 0)
    {
      element.setSize(select.getValues().size());
    } else
    {
      element.setSize(select.getSize());
    }
    element.setHelpText(select.getHelp());
    element.setIsRequired(select.getIsRequired());
    return element;
  }

  private static final String CLASS_TERM_ATTRIBUTEDEFINITION = "blackboard.caliper.term.TermAttributeDefinition";
}
