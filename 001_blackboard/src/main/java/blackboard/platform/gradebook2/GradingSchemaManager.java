package blackboard.platform.gradebook2;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.List;

/**
 * Manages the grading schemas of courses.
 */
public interface GradingSchemaManager
{
  List<GradingSchema> getGradingSchemasWithSymbols(Id courseId, long bookVersionNumber) throws PersistenceRuntimeException, BbSecurityException;

  List<GradingSchema> getGradingSchemaForCourse(Id courseId) throws PersistenceRuntimeException, BbSecurityException;

  void createGradingSchema(GradingSchema schema) throws BbSecurityException;

  /**
   * Overload of createGradingSchema with a flag that the single-argument form leaves out.
   */
  void createGradingSchema(GradingSchema schema, boolean processSymbols) throws BbSecurityException;

  /**
   * Takes a DefaultGradingSchema, the type getDefaultGradingSchema returns, not a course
   * GradingSchema.
   */
  void modifyDefaultGradingSchema(DefaultGradingSchema schema) throws BbSecurityException;

  void removeGradingSchema(Id id) throws BbSecurityException;

  GradingSchema getGradingSchema(Id id) throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException;

  DefaultGradingSchema getDefaultGradingSchema() throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException;

  List<String> getGradingSchemaNames(Id courseId, String name) throws PersistenceRuntimeException, BbSecurityException;

  /**
   * The copy is named by newTitle. Besides the security failure, an unknown source id can raise
   * KeyNotFoundException.
   */
  void copyGradingSchema(Id srcSchemaId, String newTitle) throws PersistenceRuntimeException, KeyNotFoundException, BbSecurityException;

  /**
   * This is the only method here that declares no checked exceptions and takes no course.
   */
  List<GradingSchemaSymbol> getDefaultCustomGradingSchemaSymbols();
}
