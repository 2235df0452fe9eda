/*
 * Shows a DisplayField as a form element by first following the field's attribute from the bound
 * object to a related object, then choosing how to present it. Plain attributes become a
 * DisplayFieldElement holding rendered text. Relationship attributes go to the picker, file picker
 * or string-enum converter matching the relationship kind, with the display field's extra
 * attributes copied onto a freshly built picker. A null related object falls back to the plain
 * text rendering.
 */
package blackboard.servlet.form.convert;

import blackboard.persist.Id;
import blackboard.persist.metadata.AttributeDefinition;
import blackboard.persist.metadata.FileRelationship;
import blackboard.persist.metadata.PickerRelationship;
import blackboard.persist.metadata.Relationship;
import blackboard.persist.metadata.RelationshipAttributeDefinition;
import blackboard.persist.metadata.StringRelationship;
import blackboard.persist.metadata.service.AttributeDefinitionManagerFactory;
import blackboard.platform.forms.DisplayField;
import blackboard.platform.forms.FilePicker;
import blackboard.platform.forms.Picker;
import blackboard.platform.forms.StringPicker;
import blackboard.servlet.form.AttributeValueRenderer;
import blackboard.servlet.form.BaseFieldConverter;
import blackboard.servlet.form.FormElement;
import blackboard.servlet.form.element.DisplayFieldElement;

/**
 * Converts a DisplayField object to a FormElement.
 * 
 * This object will load and convert display fields
 * for relationship and attribute types. 
 * 
 */

public class DisplayFieldConverter extends BaseFieldConverter
{

	/* (non-Javadoc)
	 * @see blackboard.servlet.form.FieldConverter#convert(java.lang.Object, java.lang.Object, java.lang.String)
	 */
	public FormElement convert(Object field, Object obj, String namespace)
		throws Exception
	{
		FormElement element;

		DisplayField displayField = (DisplayField) field;

		AttributeDefinition definition = displayField.getAttribute();
		
		// Load the value
		Object relatedObject = getRelatedObject(definition, obj);

		// The choice rests on the definition's type, so a relationship definition reaches the
		// plain text path only when its related object is null.
		if (definition instanceof RelationshipAttributeDefinition)
		{
			RelationshipAttributeDefinition relationshipDefinition = (RelationshipAttributeDefinition) definition;
			element = convertRelationship(displayField, relationshipDefinition, relatedObject, namespace);
		} else
		{
			element = convertProperty(displayField, definition, relatedObject, namespace);
		}
		
		return element;
	}
	
	/**
	 * Converts a property via a DisplayFieldElement
	 * 
	 * @param displayField
	 * @param definition
	 * @param relatedObject
	 * @param namespace
	 * @return The FormElement
	 */
	private FormElement convertProperty(DisplayField displayField, AttributeDefinition definition, Object relatedObject, String namespace)
	{
		FormElement element;
		// The renderer turns the raw object into display text; a null object reaches here from the
		// relationship path when nothing was loaded.
		String displayValue = AttributeValueRenderer.renderValue(definition, relatedObject);
		
		DisplayFieldElement displayElement = new DisplayFieldElement();
		
		displayElement.setValue(displayValue);
		displayElement.setIsWritable(displayField.getIsWritable());
		displayElement.setName(getName(displayField, namespace));
		displayElement.setLabel(displayField.getLabel());
		displayElement.setIsRequired(displayField.getIsRequired());
		displayElement.setHelpText(displayField.getHelp());
		
		element = displayElement;
		
		return element;
	}
	
	private FormElement convertRelationship(DisplayField field, RelationshipAttributeDefinition definition, Object obj, String namespace)
		throws Exception
	{
		FormElement element;

		// With no related object there is nothing to list, so the relationship is shown as plain
		// rendered text.
		if (obj == null)
		{
			return convertProperty(field, definition, null, namespace);
		}
		
		Relationship<?,?,?> relationship = definition.getRelationship();
		
		if (relationship instanceof PickerRelationship)
		{
			Picker picker = new Picker(definition);
			// The display field's extra attributes are merged into the new picker before it is
			// converted.
			picker.getBbAttributes().addBbAttributes(field.getBbAttributes());
			PickerConverter converter = new PickerConverter();
			element = converter.convert(picker, obj, namespace);
		} else if (relationship instanceof FileRelationship)
		{
			FilePicker filePicker = new FilePicker();
			filePicker.getBbAttributes().addBbAttributes(field.getBbAttributes());
			FilePickerConverter converter = new FilePickerConverter();
			element = converter.convert(filePicker, obj, namespace);
		} else if (relationship instanceof StringRelationship)
		{
			StringPicker stringPicker = new StringPicker();
			stringPicker.getBbAttributes().addBbAttributes(field.getBbAttributes());
			StringEnumConverter converter = new StringEnumConverter();
			element = converter.convert(stringPicker, obj, namespace);
		} else
		{
			// Any other relationship kind is rejected, with its class name in the message.
			throw new IllegalArgumentException("Unknown relationship type: " + relationship.getClass());
		}
		return element;
	}
	
	/**
	 * Loads the referenced object through the attribute definition manager. The reference id
	 * stored on obj for this definition is loaded only when it is a valid primary-key id;
	 * otherwise null is returned.
	 */
	protected Object getRelatedObject(AttributeDefinition definition, Object obj)
		throws Exception
	{
		Id id = AttributeDefinitionManagerFactory.getInstance().getReferenceId(obj, definition);
		if (Id.isValidPkId(id))
		{
			Object relatedObject = id.loadObject();
			
			return relatedObject;
		}
		return null;
	}
	
}
