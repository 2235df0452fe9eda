/*
 * Reads and writes one permanent per-user boolean, stored under a single key, that says whether
 * page instructions are shown. Both methods wrap any failure from the user data service in a
 * PersistenceRuntimeException.
 */
package blackboard.servlet.util;

import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.session.UserDataService;
import blackboard.platform.session.UserDataServiceFactory;

/**
 * Utility class to read and store the user's setting for showing page instructions.
 */
public class UserPageInstructionsSettingUtil
{

  public static final String SHOW_PAGE_INSTRUCTIONS = "show_page_instructions";

  public static void setShowPageInstructions(String showFlagStr)
  {
    // Boolean.parseBoolean yields true only for "true" in any letter case; null, empty or any
    // other text stores false.
    boolean showFlag = Boolean.parseBoolean(showFlagStr);

    try
    {
      UserDataService userDataService = UserDataServiceFactory.getInstance();
      String key = SHOW_PAGE_INSTRUCTIONS;
      userDataService.setBoolean(key, showFlag, UserDataService.Scope.PERMANENT);
    }
    catch (Exception e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  public static boolean getShowPageInstructions()
  {
    boolean showFlag = false;

    try
    {
      UserDataService userDataService = UserDataServiceFactory.getInstance();
      String key = SHOW_PAGE_INSTRUCTIONS;
      // If the user has never saved the setting, the third argument makes the result true, so
      // instructions show by default.
      showFlag = userDataService.getBoolean(key, UserDataService.Scope.PERMANENT, true);
    }
    catch (Exception e)
    {
      // Callers get an unchecked exception rather than a silent default when the lookup fails.
      throw new PersistenceRuntimeException(e);
    }

    return showFlag;
  }

}
