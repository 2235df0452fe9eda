package blackboard.admin.data.role;

import blackboard.admin.data.AdminObjectXmlDef;

/**
 * XML element and attribute names of the feed records read and written for this type.
 */
public interface PortalRoleMembershipXmlDef extends AdminObjectXmlDef
{
}
