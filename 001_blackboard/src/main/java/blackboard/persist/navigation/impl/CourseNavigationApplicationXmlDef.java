/*
 * Element names shared by the course navigation application XML loader and persister, so the tags
 * one writes are the tags the other reads back.
 */
package blackboard.persist.navigation.impl;

import blackboard.persist.impl.CommonXmlDef;

public interface CourseNavigationApplicationXmlDef extends CommonXmlDef
{
	public final static String STR_XML_NAVIGATIONAPPLICATION = "NAVIGATIONAPPLICATION";
	public final static String STR_XML_NAVIGATIONAPPLICATIONS = "NAVIGATIONAPPLICATIONS";
	public final static String STR_XML_APPLICATION = "APPLICATION";
	public final static String STR_XML_LABEL = "LABEL";
	public final static String STR_XML_ISENABLED = "ISENABLED";
	public final static String STR_XML_ALLOWOBSERVERS = "ALLOWOBSERVERS";
	public final static String STR_XML_ALLOWGUESTS = "ALLOWGUESTS";
}
