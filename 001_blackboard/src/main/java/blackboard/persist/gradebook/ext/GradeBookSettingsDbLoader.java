package blackboard.persist.gradebook.ext;

import blackboard.data.gradebook.impl.GradeBookSettings;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

/**
 * Loads GradeBookSettings objects.
 */
public interface GradeBookSettingsDbLoader extends Loader
{
  /**
   * TYPE is the key the factory registers this loader under.
   */
  String TYPE = "GradeBookSettingsDbLoader";
  DbLoaderFactory<GradeBookSettingsDbLoader> Default = DbLoaderFactory.newInstance(GradeBookSettingsDbLoader.class, TYPE);

  /**
   * Settings are looked up by course, one row per course.
   */
  GradeBookSettings loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException;
}
