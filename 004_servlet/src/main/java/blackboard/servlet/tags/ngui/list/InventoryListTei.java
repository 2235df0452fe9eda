package blackboard.servlet.tags.ngui.list;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Declares the scripting variables exposed by the inventory list tag.
 */
public class InventoryListTei extends TagExtraInfo
{
  /**
   * @param data
   * @return the nested variables: the list object, index, sessionKeyBase and currentListViewMode
   */
  public VariableInfo[] getVariableInfo(TagData data)
  {
    // The object variable takes its name and type from the objectVar and className attributes; the
    // other three have fixed names and types and are visible only inside the tag body.
    return new VariableInfo[]
    {
        new VariableInfo(data.getAttributeString("objectVar"), data.getAttributeString("className"), true,
            VariableInfo.NESTED), new VariableInfo("index", "java.lang.Integer", true, VariableInfo.NESTED),
            new VariableInfo("sessionKeyBase", "java.lang.String", true, VariableInfo.NESTED),
            new VariableInfo("currentListViewMode", "java.lang.String", true, VariableInfo.NESTED) };
  }
}
