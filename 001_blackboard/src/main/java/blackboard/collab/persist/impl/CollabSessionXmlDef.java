package blackboard.collab.persist.impl;

/**
 * Element names of the XML form of collaboration sessions.
 */
public interface CollabSessionXmlDef
{
  /**
   * These names make up the XML format of a session, so renaming one changes what the loader and
   * persister read and write.
   */
  public static final String STR_XML_COLLABSESSIONS = "COLLABSESSIONS";
  public static final String STR_XML_COLLABSESSION = "COLLABSESSION";
  public static final String STR_XML_TITLE = "TITLE";
  public static final String STR_XML_TOOLTYPEID = "TOOLTYPEID";
  public static final String STR_XML_GROUPID = "GROUPID";
  public static final String STR_XML_DATES = "DATES";
  public static final String STR_XML_STARTDATE = "STARTDATE";
  public static final String STR_XML_ENDDATE = "ENDDATE";
  public static final String STR_XML_FLAGS = "FLAGS";
  public static final String STR_XML_ISAVAILABLE = "ISAVAILABLE";
  public static final String STR_XML_HASARCHIVES = "HASARCHIVES";
}
