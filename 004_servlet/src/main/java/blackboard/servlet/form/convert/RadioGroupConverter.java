package blackboard.servlet.form.convert;

import blackboard.persist.metadata.EnumeratedAttributeDefinition;
import blackboard.persist.metadata.EnumeratedAttributeDefinition.EnumeratedValue;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.forms.RadioGroup;
import blackboard.servlet.form.BaseFieldConverter;
import blackboard.servlet.form.FormElement;
import blackboard.servlet.form.enumeration.RadioElement;
import blackboard.servlet.form.enumeration.RadioGroupElement;

/**
 * Convert RadioGroup objects to RadioGroupElement objects
 *
 */

public class RadioGroupConverter extends BaseFieldConverter
{

	/* (non-Javadoc)
	 * @see blackboard.servlet.form.FieldConverter#convert(java.lang.Object, java.lang.Object, java.lang.String)
	 */
	public FormElement convert(Object field, Object obj, String namespace)
		throws Exception
	{
		RadioGroup select = (RadioGroup) field;

		RadioGroupElement element = new RadioGroupElement(getName(select,
				namespace));
		element.setIsWritable(select.getIsWritable());

		Object selectedValue = getValue(select.getAttribute(), obj);

		EnumeratedAttributeDefinition enumDef = (EnumeratedAttributeDefinition) select
				.getAttribute();

		// A null result means the stored value matches no enumerated value, which includes an
		// unset attribute.
		EnumeratedValue enumValue = enumDef.fromEnumValue(selectedValue);

		//check if the default selection should be overridden
		Object defTag = ContextManagerFactory.getInstance().getContext().getAttribute("no_default");
		
		// If the selectedValue is null, it indicates that this value has 
		// not been not set. If the default is explicitly set, and we're
		// working with a new object (core id is null) then set the value of the enum
		// to the default.
		if (defTag == null)
		{
		    // The default is applied only for a new object with no matching value; a "no_default"
		    // context attribute disables it entirely.
		    if (enumValue == null &&  (! isCoreIdSet(select, obj)) )
		    {
		        EnumeratedValue defaultValueEnum = enumDef
		                .fromExternalString(select.getDefaultValue());
		        // An unknown default string leaves nothing selected rather than failing.
		        selectedValue = (defaultValueEnum == null ? null : defaultValueEnum.getEnumValue());
		    }
		}

		element.setLabel(select.getLabel());
		for (EnumeratedValue value : select.getValues())
		{
		    
			String label = value.getLabel();
			String externalString = value.getExternalString();

			RadioElement option = element.addOption(label, externalString);
			// Since enums have a type so 2 elements could be the same with
			// different enum classes
			// we do a full equals as opposed to just using the value
			option.setIsSelected(value.getEnumValue().equals(selectedValue));
		}
		element.setHelpText(select.getHelp());
		element.setIsRequired(select.getIsRequired());
		return element;
	}
}
