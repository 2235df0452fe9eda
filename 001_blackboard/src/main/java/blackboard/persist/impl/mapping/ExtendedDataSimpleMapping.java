package blackboard.persist.impl.mapping;

import blackboard.data.ExtendedData;
import blackboard.persist.Container;
import blackboard.persist.PersistenceException;
import blackboard.util.StringUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

/**
 * Mapping for the {@link blackboard.data.ExtendedData} object type.
 * <p>
 * This Mapping stores ExtendedData as a single comma-delimited String.  The Key an Valye pairs are separated by a '='
 * and delimited with a ','.
 * </p>
 */
public class ExtendedDataSimpleMapping extends StringMapping
{

  /** Single comma (,) */
  private static final String DELIMITER = ",";
  
  /** Single equal (=) */
  private static final String KEY_VALUE_SEPARATOR = "=";
  
  /**
   * Constructor
   * 
   * @param strName The mapping name.
   * @param strColumnName The column name for the Mapping.
   * @param eInsertUse The insert use flag.
   * @param eUpdateUse The update use flag.
   */
  public ExtendedDataSimpleMapping(String strName, String strColumnName, Use eInsertUse, Use eUpdateUse)
  {
    // The trailing false is passed as the primary-key flag, so this column is never part of the
    // key.
    super(strName, strColumnName, eInsertUse, eUpdateUse, false);
  }

  /**
   * Constructor
   * 
   * @param strName The mapping name.
   * @param strColumnName The column name for the Mapping.
   * @param eInsertUse The insert use flag.
   * @param eUpdateUse The update use flag.
   * @param bIsMultiByte Mapping multi-byte flag.
   */
  public ExtendedDataSimpleMapping(String strName, String strColumnName, Use eInsertUse, Use eUpdateUse, boolean bIsMultiByte)
  {
    // Never a primary-key column; only the multi-byte flag is forwarded.
    super(strName, strColumnName, eInsertUse, eUpdateUse, false, bIsMultiByte);
  }

  /**
   * @{@inheritDoc}
   */
  @Override
  public Object unmarshall(Container container, ResultSet rst, String strTableAlias) throws SQLException, PersistenceException
  {
    // The column is read as plain text first and parsed after, so a null or empty column still
    // yields an empty ExtendedData.
    String str = (String)super.unmarshall(container, rst, strTableAlias);
    return fromString(str);
  }

  /**
   * @{@inheritDoc}
   */
  @Override
  public int marshall(Container container, PreparedStatement stmt, int nStartPos, Object obj) throws SQLException
  {
    // Null or empty data is written as null rather than an empty string.
    return super.marshall(container, stmt, nStartPos, toString((ExtendedData)obj));
  }

  /**
   * Convert the ExtendedData into a {@link String}.
   * 
   * @param ed The instance of {@link ExtendedData}.
   * @return The {@link String} representation of {@link ExtendedData}, optionally <code>null</code> if data is empty.
   */
  private String toString(ExtendedData ed)
  {
    // Returning null for both null and empty data means a read-back gives an empty ExtendedData,
    // never null.
    if (ed != null && ed.size() != 0)
    {
      StringBuilder str = new StringBuilder();
      for (String key : ed.keys())
      {
        // A comma goes only between pairs, so {a=1, b=2} becomes "a=1,b=2" with no trailing comma.
        if (str.length() > 0)
        {
          str.append(DELIMITER);
        }
        str.append(key);
        str.append(KEY_VALUE_SEPARATOR);
        // Keys and values are not escaped; a comma or '=' inside a key, or a comma inside a value,
        // is split wrongly when the text is read back.
        str.append(ed.getValue(key));  
      }
      
      return str.toString();
    }

    return null;
  }

  /**
   * Convert a {@link String} to an instance of {@link ExtendedData}.
   * 
   * @param str The {@link String} to convert.
   * @return An instance of {@link ExtendedData}, even if empty.
   */
  private ExtendedData fromString(String str)
  {
    ExtendedData ed = new ExtendedData();
    if (StringUtil.notEmpty(str))
    {
      // StringTokenizer skips empty tokens, so ",," or a trailing comma adds no entries.
      StringTokenizer tokenizer = new StringTokenizer(str, DELIMITER);
      while (tokenizer.hasMoreTokens())
      {
        String keyValue = tokenizer.nextToken();
        
        // Only the first '=' splits, so "a=b=c" gives key "a" and value "b=c".
        int index = keyValue.indexOf(KEY_VALUE_SEPARATOR);
        // A token with no '=' or with '=' first (empty key) is dropped silently.
        if (index > 0)
        {
          String key = keyValue.substring(0, index);
          // "a=" gives key "a" with an empty value, not null.
          String value = keyValue.substring(index + 1);
          ed.setValue(key, value);
        }
      }
    }
    
    return ed;
  }
}
