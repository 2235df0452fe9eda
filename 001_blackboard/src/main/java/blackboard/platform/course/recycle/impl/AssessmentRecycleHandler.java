/*
 * Clears a course's assessment data. execute runs a delete procedure query built from the
 * annotation mapping of the nested QtiAsiData class, passing the course id as its "courseId"
 * parameter, and then calls the inherited recycleDir on the "assessment" directory. The database
 * step runs first, so a PersistenceException ends execution before the directory is touched.
 * Checked exceptions are rethrown as unchecked ones.
 */
package blackboard.platform.course.recycle.impl;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.filesystem.FileSystemException;

import java.io.IOException;

public class AssessmentRecycleHandler extends AbstractRecycleHandler
{
  private static final String ASSESSMENT_DIR = "assessment"; //$NON-NLS-1$

  /**
   * Built once, when the class loads, from the annotations on QtiAsiData, so the table and column
   * names are defined on that nested class.
   */
  private static final DbObjectMap QTI_ASI_DATA_MAP = AnnotationMappingFactory.getMap(QtiAsiData.class);

  public AssessmentRecycleHandler(Course course)
  {
    super(course);
  }

  /**
   * {@inheritDoc}
   */
  public void execute()
  {
    try
    {
      DeleteProcedureQuery query = new DeleteProcedureQuery(QTI_ASI_DATA_MAP);
      // The parameter name matches the courseId field declared on QtiAsiData, which maps to column
      // crsmain_pk1.
      query.addParameter("courseId", _course.getId());
      query.run();

      recycleDir(ASSESSMENT_DIR);
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
    catch (FileSystemException e)
    {
      throw new RuntimeException(e);
    }
    catch (IOException e)
    {
      throw new RuntimeException(e);
    }
  }

  @Table("qti_asi_data")
  private static final class QtiAsiData
  {
    @RefersTo(Course.class)
    @Column("crsmain_pk1")
    Id courseId;
  }
}
