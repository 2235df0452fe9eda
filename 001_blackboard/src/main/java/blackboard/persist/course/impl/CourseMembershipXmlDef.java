/*
 * Names the XML elements and attributes that the membership XML loader reads. COURSEMEMBERSHIPS
 * wraps a list, and each COURSEMEMBERSHIP holds user, role, child course, link, text, flag and
 * date elements.
 */
package blackboard.persist.course.impl;

import blackboard.persist.impl.CommonXmlDef;

public interface CourseMembershipXmlDef extends CommonXmlDef
{
  // public element constants
  public static final String STR_XML_CHILD_COURSE_ID = "CHILDCOURSEID";
  public static final String STR_XML_COURSEMEMBERSHIP = "COURSEMEMBERSHIP";
  /**
   * The list root checked by loadList; each item inside uses the singular name above.
   */
  public static final String STR_XML_COURSEMEMBERSHIPS = "COURSEMEMBERSHIPS";
  public static final String STR_XML_ENROLLMENT = "ENROLLMENT";
  public static final String STR_XML_LASTACCESS = "LASTACCESS";
  public static final String STR_XML_FAVORITELINKS = "FAVORITELINKS";
  /**
   * Each of the four flag names here and LIMITEDGRADER below is read from inside a FLAGS element.
   */
  public static final String STR_XML_HASCARTRIDGEACCESS = "HASCARTRIDGEACCESS";
  public static final String STR_XML_RECEIVEEMAIL = "RECEIVEEMAIL";
  public static final String STR_XML_INCLUDEDINROSTER = "INCLUDEDINROSTER";
  public static final String STR_XML_IMAGE = "IMAGE";
  public static final String STR_XML_INTRODUCTION = "INTRODUCTION";
  /**
   * A LINK element sits under FAVORITELINKS; its url and description come from the attributes
   * below.
   */
  public static final String STR_XML_LINK = "LINK";
  public static final String STR_XML_NOTES = "NOTES";
  public static final String STR_XML_PERSONALINFO = "PERSONALINFO";
  public static final String STR_XML_ROLE = "ROLE";
  public static final String STR_XML_USERID = "USERID";
  public static final String STR_XML_LIMITEDGRADER = "LIMITEDGRADER";

  // attribute constants
  public static final String STR_XML_ATTR_DESCRIPTION = "description";
  public static final String STR_XML_ATTR_URL = "url";
}
