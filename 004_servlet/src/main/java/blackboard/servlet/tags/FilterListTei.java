package blackboard.servlet.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Provides basic type checking within the JSP environment through the FilterListTag.
 * 
 */
public class FilterListTei extends TagExtraInfo
{

  /**
   * Returns all variables which are valid within the scope of this FilterListTag
   * 
   * @param data
   *          The TagData object containing attribute information from the JSP tag
   * @return The array of valid objects
   */
  public VariableInfo[] getVariableInfo(TagData data)
  {
    // Exposes one variable named by objectId with the type in className, visible only inside the
    // tag body to match the per-element attribute.
    return new VariableInfo[]
    { new VariableInfo(data.getAttributeString("objectId"), data.getAttributeString("className"), true,
        VariableInfo.NESTED) };
  }

}
