package blackboard.persist.user;

import blackboard.persist.DbPersisterFactory;
/**
 * Extended form of {@link UserDbPersister}.
 */
public interface UserDbPersisterEx extends UserDbPersister
{
  /**
   * Both factories use UserDbPersister.TYPE, the same key as the UserDbPersister factory.
   */
  DbPersisterFactory<UserDbPersisterEx> Default = DbPersisterFactory.newInstance(UserDbPersisterEx.class, UserDbPersister.TYPE);
  DbPersisterFactory<UserDbPersisterEx> Default_2 = DbPersisterFactory.newInstance(UserDbPersisterEx.class, UserDbPersister.TYPE);
}
