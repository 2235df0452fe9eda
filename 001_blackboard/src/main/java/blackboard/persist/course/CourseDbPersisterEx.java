package blackboard.persist.course;

import blackboard.persist.DbPersisterFactory;


public interface CourseDbPersisterEx extends CourseDbPersister
{
  /**
   * Hides CourseDbPersister.Default so that it yields the Ex type. Default_2 is built the same
   * way, under the parent's TYPE.
   */
  DbPersisterFactory<CourseDbPersisterEx> Default = DbPersisterFactory.newInstance(CourseDbPersisterEx.class, CourseDbPersister.TYPE);
  DbPersisterFactory<CourseDbPersisterEx> Default_2 = DbPersisterFactory.newInstance(CourseDbPersisterEx.class, CourseDbPersister.TYPE);

}
