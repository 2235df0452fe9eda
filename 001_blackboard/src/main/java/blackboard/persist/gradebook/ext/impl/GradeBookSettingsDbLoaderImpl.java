package blackboard.persist.gradebook.ext.impl;

import blackboard.data.gradebook.impl.GradeBookSettings;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.gradebook.ext.GradeBookSettingsDbLoader;
import blackboard.persist.gradebook.impl.GradebookDbMaps;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;

/**
 * Loads the grade center settings of courses from gradebook_settings.
 */
public class GradeBookSettingsDbLoaderImpl extends NewBaseDbLoader<GradeBookSettings> implements
    GradeBookSettingsDbLoader
{
  @Override
  public GradeBookSettings loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException
  {
    // Selects on the course id alone, so the result is that course's single settings row.
    SimpleSelectQuery query = new SimpleSelectQuery(GradebookDbMaps.SETTINGS_MAP);
    query.addWhere("CourseId", courseId);
    return loadObject(query, null);
  }
}
