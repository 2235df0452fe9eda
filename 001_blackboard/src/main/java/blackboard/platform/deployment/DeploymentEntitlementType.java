/*
 * Actions passed to an instrument's entitlement lookups to choose which entitlement applies.
 */
package blackboard.platform.deployment;

public enum DeploymentEntitlementType
{
  View,
  Modify,
  Create,
  Delete,
  Caret,
  Start,
  End,
  Copy
}
