package blackboard.portal.persist;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.portal.data.LayoutFamily;

public interface LayoutFamilyDbPersister extends Persister
{
  public static final String TYPE = "LayoutFamilyDbPersister";
  /**
   * Default hands out the implementation registered under TYPE, so TYPE must keep its registered
   * value.
   */
  public static final DbPersisterFactory<LayoutFamilyDbPersister> Default = DbPersisterFactory.newInstance( LayoutFamilyDbPersister.class, TYPE );

  public void persist( LayoutFamily layoutFamily ) throws ValidationException, PersistenceException;
}
