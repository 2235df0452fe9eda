/*
 * Lists the course task and self task entitlements as IEntitlement constants, each built from a
 * uid string. Every interface method forwards to that constant's own EntitlementDelegate.
 * Checking, looking up and reading the uid therefore all behave exactly as EntitlementDelegate
 * defines for that uid.
 */
package blackboard.platform.task;

import blackboard.platform.security.Entitlement;
import blackboard.platform.security.IEntitlement;
import blackboard.platform.security.impl.EntitlementDelegate;

public enum TaskEntitlement implements IEntitlement
{

  /**
   * Each string is the uid handed to the delegate; changing it changes which entitlement the
   * constant checks.
   */
  VIEW_COURSE_TASK_ENTITLEMENT("course.tasks.VIEW"),
  MODIFY_COURSE_TASK_ENTITLEMENT("course.tasks.MODIFY"),
  CREATE_COURSE_TASK_ENTITLEMENT("course.tasks.CREATE"),
  DELETE_COURSE_TASK_ENTITLEMENT("course.tasks.DELETE"),
  MODIFY_SELF_TASK_ENTITLEMENT("self.tasks.MODIFY");
  
  /**
   * Created once per constant when the enum is initialized and never reassigned.
   */
  private final EntitlementDelegate _delegate;
  
  private TaskEntitlement(String uid) {
    _delegate = new EntitlementDelegate(uid);
  }

  @Override
  public boolean isEntitled() {
    return _delegate.isEntitled();
  }

  @Override
  public void checkEntitlement() {
    _delegate.checkEntitlement();
  }

  @Override
  public void checkEntitlement(String errMsg) {
    _delegate.checkEntitlement(errMsg);
  }

  @Override
  public Entitlement getEntitlement() {
    return _delegate.getEntitlement();
  }

  @Override
  public String getEntitlementUid() {
    return _delegate.getEntitlementUid();
  }
}
