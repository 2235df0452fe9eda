package blackboard.db.datatemplate;

import java.util.HashMap;

/**
 * Maps the mapped primary keys (MPKs) of data template rows to the pk1 values the rows got.
 * A row's MPK is held in the column "&lt;table&gt;_mpk"; another template refers to it with a
 * column of the same name, which stands for the "&lt;table&gt;_pk1" column. Entries are keyed
 * "&lt;table&gt;_mpk:&lt;mpk value&gt;".
 */
public class MpkMap extends HashMap<String, String>
{
  private static final long serialVersionUID = 1L;

  private static final String MPK_SUFFIX = "_mpk";
  private static final String PK1_SUFFIX = "_pk1";

  /** @return the MPK column of the table. */
  public static String getMpkColumnName(String tableName)
  {
    return tableName + MPK_SUFFIX;
  }

  /** @return the key of the table's row with the MPK value. */
  public String getFullMpkKey(String tableName, String mpkValue)
  {
    // E.g. table users and value 7 give users_mpk:7.
    return getMpkColumnName(tableName) + ":" + mpkValue;
  }

  /** @return true if the column refers to a row by MPK. */
  public boolean isMpkColumn(String columnName)
  {
    // Matches in any case, e.g. COURSE_MPK; null is never an MPK column.
    return columnName != null && columnName.toLowerCase().endsWith(MPK_SUFFIX);
  }

  /** @return the pk1 column the MPK column stands for. */
  public String changeToPK1(String mpkColumnName)
  {
    return changeMpkTo(mpkColumnName, PK1_SUFFIX);
  }

  /** @return the MPK column name with the "_mpk" suffix replaced. */
  public String changeMpkTo(String mpkColumnName, String suffix)
  {
    String name = mpkColumnName;
    // Anything up to the first | is dropped. The last four characters are replaced whatever their
    // case, e.g. x|USERS_MPK gives USERS_pk1. Names shorter than four characters throw.
    int bar = name.indexOf('|');
    if (bar != -1)
    {
      name = name.substring(bar + 1);
    }
    return name.substring(0, name.length() - MPK_SUFFIX.length()) + suffix;
  }

  /**
   * @return the pk1 of the row referred to by the MPK column and value.
   * @throws DataTemplateUpdater.UnknownKeyMappingException if no such row was recorded.
   */
  public String getExistingMpkValue(String mpkColumnName, String mpkValue)
      throws DataTemplateUpdater.UnknownKeyMappingException
  {
    // Keyed by column name, not table name: users_mpk and 7 look up users_mpk:7, the same key
    // getFullMpkKey(users, 7) builds.
    String pk1 = get(mpkColumnName + ":" + mpkValue);
    if (pk1 == null)
    {
      throw new DataTemplateUpdater.UnknownKeyMappingException("No row found for " + mpkColumnName + " = "
                                                               + mpkValue);
    }
    return pk1;
  }
}
