package blackboard.platform.user;

import blackboard.platform.user.impl.PersonalInformationAccessManagerImpl;

/**
 * Returns the platform's PersonalInformationAccessManager.
 */
public class PersonalInformationAccessManagerFactory
{
  public static PersonalInformationAccessManager getInstance()
  {
    return Holder.INSTANCE;
  }

  /**
   * Holder defers creating the manager until the first getInstance call, and class initialization
   * runs it only once.
   */
  private static class Holder
  {
    static final PersonalInformationAccessManager INSTANCE = new PersonalInformationAccessManagerImpl();
  }
}
