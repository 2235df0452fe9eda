/*
 * Builds a picker element for a relationship attribute. Each object related to the bound object
 * becomes an item of display name and external id, and the relationship supplies the list address
 * and an optional view address. Writability, label, width, name, required flag and help come from
 * the field.
 */
package blackboard.servlet.form.convert;

import blackboard.persist.Id;
import blackboard.persist.metadata.PickerRelationship;
import blackboard.persist.metadata.PickerViewRelationship;
import blackboard.persist.metadata.RelationshipAttributeDefinition;
import blackboard.platform.forms.Picker;
import blackboard.servlet.form.BaseFieldConverter;
import blackboard.servlet.form.FormElement;
import blackboard.servlet.form.element.PickerElement;

import java.util.Iterator;
import java.util.List;

/**
 * Convert Picker objects to FormElement Picker objects
 *
 */

public class PickerConverter extends BaseFieldConverter
{

	/* (non-Javadoc)
	 * @see blackboard.servlet.form.FieldConverter#convert(java.lang.Object, java.lang.Object, java.lang.String)
	 */
	public FormElement convert(Object field, Object obj, String namespace) throws Exception {
	    
        Picker theField = (Picker) field;

		PickerElement element = new PickerElement();

        RelationshipAttributeDefinition attDef = (RelationshipAttributeDefinition) theField.getAttribute();
        PickerRelationship rel = (PickerRelationship) attDef.getRelationship();
        // Each related object's name and id are read through the relationship's display and id
        // attribute definitions, so those definitions must apply to the related objects' type.
        List theList = rel.getRelatedObjects(obj);
        for (Iterator iterObj = theList.iterator(); iterObj.hasNext();)
        {
            Object relObj = iterObj.next();
            String elementName = (String) getValue(rel.getDisplayAttributeDefinition(), relObj);
            Id elementId = (Id) getValue(rel.getIdAttributeDefinition(), relObj);
            // toExternalString is called on the id directly, so a related object with a null id
            // throws NullPointerException.
            element.addItem(elementName, elementId.toExternalString());
        }

        // Set delete metadata
        element.setIsWritable(theField.getIsWritable());
                
        // Set add metadata
        element.setAttributeLabel(attDef.getLabel());
        // The list address comes from the relationship, not from the field.
        element.setListUrl(((PickerRelationship)attDef.getRelationship()).getPickerUrl());
        // Only view-capable relationships set a view address.
        if (attDef.getRelationship() instanceof PickerViewRelationship ) {
            element.setViewUrl(((PickerViewRelationship)attDef.getRelationship()).getViewUrl());
        }
        
        element.setWidth(theField.getWidth());
        
        // Set form metadata
        element.setName(getName(theField, namespace));
        element.setLabel(theField.getLabel());
        element.setIsRequired(theField.getIsRequired());
        element.setHelpText(theField.getHelp());
        
		return element;
	}
    
}
