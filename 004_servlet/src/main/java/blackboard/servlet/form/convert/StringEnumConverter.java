/*
 * Builds a StringEnumElement listing the strings related to a data object through a
 * StringRelationship, together with the field's writable flag, width, labels, required flag and
 * help text.
 */
package blackboard.servlet.form.convert;

import blackboard.persist.Id;
import blackboard.persist.metadata.RelationshipAttributeDefinition;
import blackboard.persist.metadata.StringRelationship;
import blackboard.platform.forms.StringPicker;
import blackboard.servlet.form.BaseFieldConverter;
import blackboard.servlet.form.FormElement;
import blackboard.servlet.form.element.StringEnumElement;

import java.util.Iterator;
import java.util.List;

public class StringEnumConverter
  extends BaseFieldConverter
{

  public StringEnumConverter()
  {
  }

  public FormElement convert(Object field, Object obj, String namespace)
    throws Exception
  {
    StringPicker theField = (StringPicker)field;
    StringEnumElement element = new StringEnumElement();
    // The field's attribute must be a RelationshipAttributeDefinition whose relationship is a
    // StringRelationship. Each related object is cast to Id and added as its external string, in
    // list order, so an empty list yields an element with no items.
    RelationshipAttributeDefinition attDef = (RelationshipAttributeDefinition)theField.getAttribute();
    StringRelationship rel = (StringRelationship)attDef.getRelationship();
    List theList = rel.getRelatedObjects(obj);
    for(Iterator iterObj = theList.iterator(); iterObj.hasNext();)
    {
      Id relObj = (Id)iterObj.next();
      element.addItem(relObj.getExternalString());
    }

    element.setIsWritable(theField.getIsWritable());
    // The attribute's own label is kept separately from the field label set below.
    element.setAttributeLabel(attDef.getLabel());
    element.setWidth(theField.getWidth());
    element.setName(getName(theField, namespace));
    element.setLabel(theField.getLabel());
    element.setIsRequired(theField.getIsRequired());
    element.setHelpText(theField.getHelp());
    return element;
  }
}
