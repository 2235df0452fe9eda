/*
 * String keys for the properties XML schema, adding an integration id, the properties name and the
 * "dsm.glcid" key to those of AdminObjectXmlDef.
 */
package blackboard.admin.data.properties;

import blackboard.admin.data.AdminObjectXmlDef;

public interface PropertiesXmlDef extends AdminObjectXmlDef
{
	/** Mapping definitions for properties XML schema                     */
	public static final String INTEGRATION_ID		= "integrationId";
	public static final String PROPERTIES		= "properties";
	public static final String GLCID = "dsm.glcid";
}
