package blackboard.platform.gradebook2;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.List;

/**
 * Manages the grading periods of courses.
 */
public interface GradingPeriodManager
{
  /**
   * Every method declares BbSecurityException, so callers must handle access denial on reads as
   * well as writes. The single lookup may also throw KeyNotFoundException.
   */
  GradingPeriod getGradingPeriod(Id gradingPointId) throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException;

  List<GradingPeriod> getGradingPeriods(Id courseId) throws BbSecurityException;

  void removeGradingPeriod(Id id) throws BbSecurityException;

  void updateGradingPeriodPosition(Id gradingPeriodId, int position) throws BbSecurityException;

  void associatePeriodToItems(GradingPeriod gp) throws BbSecurityException;

  void createGradingPeriod(GradingPeriod g, boolean associate) throws BbSecurityException;
}
