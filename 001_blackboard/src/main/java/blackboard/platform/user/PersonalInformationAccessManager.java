package blackboard.platform.user;

import blackboard.data.system.PersonalInformationAccess;

import java.util.Map;

/**
 * Settings of which user fields are shown and editable.
 */
public interface PersonalInformationAccessManager
{
  /**
   * The settings of each user field, by the name of its UserColumnMapping.
   */
  public Map<String, PersonalInformationAccess> getColumnNameMappings();
}
