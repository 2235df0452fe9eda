package blackboard.persist.navigation;

import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Persister;

public interface CourseNavigationApplicationDbPersister extends Persister
{
  String TYPE = "CourseNavigationApplicationDbPersister";
  DbPersisterFactory<CourseNavigationApplicationDbPersister> Default = DbPersisterFactory.newInstance(CourseNavigationApplicationDbPersister.class, TYPE);

}
