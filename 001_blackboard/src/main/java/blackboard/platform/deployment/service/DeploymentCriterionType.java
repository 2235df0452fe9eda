package blackboard.platform.deployment.service;

import blackboard.persist.impl.mapping.EnumValueMapping;

/**
 * What a deployment criterion selects recipients by.
 */
@EnumValueMapping(values = { "C", "O", "P" })
public enum DeploymentCriterionType
{
  // Stored as C, O and P in constant order; reordering or inserting constants changes what stored
  // codes mean.
  CourseRole, OrgRole, PortalRole
}
