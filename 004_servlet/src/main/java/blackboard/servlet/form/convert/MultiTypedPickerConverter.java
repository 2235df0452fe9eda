/*
 * Builds a picker element listing the objects related to the bound object through a picker
 * relationship, each as a display name paired with an external id string. The relationship also
 * supplies the list address and, when it supports viewing, a view address. The field contributes
 * its width and form metadata. It mirrors the single-typed picker converter but builds id strings
 * through PersistUtil.
 */
package blackboard.servlet.form.convert;

import blackboard.persist.Id;
import blackboard.persist.PersistUtil;
import blackboard.persist.metadata.PickerRelationship;
import blackboard.persist.metadata.PickerViewRelationship;
import blackboard.persist.metadata.RelationshipAttributeDefinition;
import blackboard.platform.forms.MultiTypedPicker;
import blackboard.servlet.form.BaseFieldConverter;
import blackboard.servlet.form.FormElement;
import blackboard.servlet.form.element.PickerElement;

import java.util.Iterator;
import java.util.List;

/**
 * Convert MultiTypedPicker objects to FormElement Picker objects
 */

public class MultiTypedPickerConverter extends BaseFieldConverter
{
    /* (non-Javadoc)
     * @see blackboard.servlet.form.FieldConverter#convert(java.lang.Object, java.lang.Object, java.lang.String)
     */
    public FormElement convert(Object field, Object obj, String namespace)
            throws Exception
    {
        MultiTypedPicker theField = (MultiTypedPicker) field;

        PickerElement element = new PickerElement();

        RelationshipAttributeDefinition attDef = (RelationshipAttributeDefinition) theField.getAttribute();
        PickerRelationship rel = (PickerRelationship) attDef.getRelationship();
        // obj is passed as a plain Object, and each related object is read through the
        // relationship's own display and id attribute definitions.
        List theList = rel.getRelatedObjects(obj);
        for (Iterator iterObj = theList.iterator(); iterObj.hasNext(); )
        {
            Object relObj = iterObj.next();
            String elementName = (String) getValue(
                    rel.getDisplayAttributeDefinition(), relObj);
            Id elementId = (Id) getValue(rel.getIdAttributeDefinition(),
                    relObj);
            // PersistUtil builds the external id string here, whereas the single-typed picker
            // calls toExternalString on the id directly.
            element.addItem(elementName, PersistUtil
                    .createExternalIdString(elementId));
        }

        // Set delete metadata
        element.setIsWritable(theField.getIsWritable());

        // Set add metadata
        element.setAttributeLabel(attDef.getLabel());
        element
                .setListUrl(((PickerRelationship) attDef.getRelationship())
                        .getPickerUrl());
        // The view address is set only for relationships that also implement the view interface;
        // otherwise it is left unset.
        if ((attDef.getRelationship() instanceof PickerViewRelationship))
        {
            element
                    .setViewUrl(((PickerViewRelationship) attDef
                            .getRelationship()).getViewUrl());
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
