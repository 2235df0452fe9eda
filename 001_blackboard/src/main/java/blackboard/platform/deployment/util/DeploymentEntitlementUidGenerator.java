package blackboard.platform.deployment.util;

import blackboard.persist.Id;
import blackboard.platform.deployment.DeploymentEntitlementType;

/**
 * Builds the uids of the entitlements that protect actions on deployments: one per entitlement type,
 * one per type for submissions, and one per type and deployment.
 */
public class DeploymentEntitlementUidGenerator
{
  private static final String PREFIX = "deployment.";
  private static final String SUBMISSION_PREFIX = "deployment.submission.";

  private DeploymentEntitlementUidGenerator()
  {
  }

  public static String getEntitlementUid( DeploymentEntitlementType entType )
  {
    // The name is upper-cased, so the uid never follows the case of the enum constant.
    return PREFIX + entType.name().toUpperCase();
  }

  public static String getSubmissionEntitlementUid( DeploymentEntitlementType entType )
  {
    return SUBMISSION_PREFIX + entType.name().toUpperCase();
  }

  public static String getEntitlementUid( Id deploymentId, DeploymentEntitlementType entType )
  {
    // For a type named view and deployment _12_1, this gives deployment.VIEW._12_1.
    return getEntitlementUid( entType ) + "." + deploymentId.toExternalString();
  }
}
