package blackboard.platform.user;

import blackboard.base.IFactory;
import blackboard.platform.extension.util.ExtensionIFactory;

/**
 * Returns the PersonalInformationAccessManager registered at the extension point
 * "blackboard.platform.personalInformationAccessManager".
 */
public class PersonalInformationAccessManagerFactory
{
  private static final IFactory<PersonalInformationAccessManager> FACTORY = ExtensionIFactory.getFactory(
      PersonalInformationAccessManager.class, "blackboard.platform.personalInformationAccessManager", true);

  public static PersonalInformationAccessManager getInstance()
  {
    return FACTORY.getInstance();
  }
}
