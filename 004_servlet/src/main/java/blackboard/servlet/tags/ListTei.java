/*
 * Declares the scripting variables that the list tag's body can use: the current row object, named
 * and typed by tag attributes, and the integer row index.
 */
package blackboard.servlet.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * TagExtraInfo for the ListTag
 */
public class ListTei extends TagExtraInfo
{
  @Override
  public VariableInfo[] getVariableInfo(TagData data)
  {
    // NESTED limits both variables to the tag body, and true makes each one a new declaration.
    return new VariableInfo[] {
      new VariableInfo(data.getAttributeString("objectId"), data.getAttributeString("className"), true, VariableInfo.NESTED),
      new VariableInfo(ListTag.INDEX, "java.lang.Integer", true, VariableInfo.NESTED)
    };
  }
}
