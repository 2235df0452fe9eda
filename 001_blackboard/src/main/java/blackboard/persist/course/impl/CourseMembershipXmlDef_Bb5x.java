/*
 * Holds tag and attribute names for a membership XML layout built from users, personal pages, link
 * lists, files and comments. The attribute constants at the end use lower-case names that match
 * the attribute spelling directly.
 */
package blackboard.persist.course.impl;

import blackboard.persist.impl.CommonXmlDef;

public interface CourseMembershipXmlDef_Bb5x extends CommonXmlDef
{
  // element constants
  public static final String STR_XML_DESCRIPTION = "DESCRIPTION";
  public static final String STR_XML_IMAGE = "IMAGE";
  public static final String STR_XML_LINK = "LINK";
  /**
   * A LINKLIST groups LINK elements, which carry a title, value and href attribute.
   */
  public static final String STR_XML_LINKLIST = "LINKLIST";
  public static final String STR_XML_MEMBERSHIPS = "MEMBERSHIPS";
  public static final String STR_XML_PERSONALPAGE = "PERSONALPAGE";
  public static final String STR_XML_ROLE = "ROLE";
  public static final String STR_XML_TEXT = "TEXT";
  public static final String STR_XML_TITLE = "TITLE";
  public static final String STR_XML_USER = "USER";
  public static final String STR_XML_USERS = "USERS";
  public static final String STR_XML_FILE = "FILE";
  public static final String STR_XML_FILES = "FILES";
  public static final String STR_XML_COMMENT = "COMMENT";
  public static final String STR_XML_STATUS = "STATUS";

  // attribute constants
  public static final String STR_XML_source = "source";
  public static final String STR_XML_style = "style";
  public static final String STR_XML_value = "value";
  public static final String STR_XML_title = "title";
  public static final String STR_XML_ATTR_HREF = "href";
}
