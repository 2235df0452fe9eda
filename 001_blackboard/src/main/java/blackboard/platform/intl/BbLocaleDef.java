/*
 * Declares string keys alongside those inherited from BbObjectDef, so code can name each locale
 * attribute through a shared constant instead of repeating its literal text.
 */
package blackboard.platform.intl;

import blackboard.data.BbObjectDef;

/**
 * Definitions for a {@link BbLocale}.
 *
 */
public interface BbLocaleDef extends BbObjectDef {

  /**
   * The key is the literal value, not the constant's name, so refer to this constant rather than
   * retyping the text.
   */
  public static final String CURRENCY_FORMATTER = "CurrenctFormatter";
  public static final String IS_LEFT_TO_RIGHT = "IsLeftToRight";
  /**
   * This key and LOCALE are separate keys, so values stored under one are not found under the
   * other.
   */
  public static final String LOCALE_OBJECT = "LocaleObject";
  public static final String PERCENTAGE_FORMATTER = "PercentageFormatter";
  public static final String IS_COURSE_ENABLED = "IsCourseEnabled";
  public static final String IS_ORGANIZATION_ENABLED = "IsOrganizationEnabled";
  public static final String BASED_ON_LOCALE = "BasedOnLocale";
  /**
   * This key and BB_VERSION are distinct strings and never alias each other.
   */
  public static final String VERSION = "Version";
  public static final String BB_VERSION = "BB_Version";
  public static final String ALIAS = "Alias";
  public static final String VENDOR_NAME = "VendorName";
  public static final String VENDOR_ID = "VendorId";
  public static final String VENDOR_URL = "VendorURL";
  public static final String VENDOR_DESCRIPTION = "VendorDescription";
  public static final String IS_EDITABLE = "IsEditable";
  public static final String IS_AVAILABLE = "IsAvailable";
  public static final String IS_DEFAULT = "IsDefault";
  public static final String NAME = "Name";
  public static final String LOCALE = "Locale";
  public static final String NUMBER_FORMATTER = "NumberFormatter";
  public static final String LONG_NAME_FORMAT = "LongNameFormat";
  public static final String IS_USER_ENABLED = "IsUserEnabled";
  public static final String SHORT_NAME_FORMAT = "ShortNameFormat";
}
