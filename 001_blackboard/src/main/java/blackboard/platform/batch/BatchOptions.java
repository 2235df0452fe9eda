package blackboard.platform.batch;

import au.com.bytecode.opencsv.CSVReader;

import blackboard.persist.DataType;
import blackboard.persist.metadata.PropertyAttributeDefinition;
import blackboard.platform.batch.helper.EntityHelper;
import blackboard.platform.batch.helper.EntityHelperFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.util.FileUtil;
import blackboard.util.IOUtil;
import blackboard.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Encapsulates options for the import including:
 * <ul>
 *  <li>Operation to perform (e.g., insert only, insert/update)
 *  <li>Data/entity type of batch file
 *  <li>Whether or not to ignore values that are not set (i.e., null)
 * </ul>
 * 
 */
public class BatchOptions
{
  public static final String DEFAULT_DATE_FORMAT = "yyyyMMdd";
  public static final String DEFAULT_TIME_FORMAT = "h:mm a";
  public static final String DEFAULT_DATE_TIME_FORMAT = "yyyyMMdd h:mm a";

  /**
   * Stored lower-cased so it can be matched against lower-cased cell values; the resource bundle
   * value set in the constructor replaces it when non-empty.
   */
  private static final String DEFAULT_VALUE_MARKER = "[_default_]".toLowerCase();

  /**
   * The operations supported by the CLP.
   */
  public static enum Operation
  {
    InsertOnly,
    UpdateOnly,
    InsertOrUpdate,
    Delete
  }

  public static final char DELIM_COMMA = ',';
  public static final char DELIM_COLON = ':';
  public static final char DELIM_TAB = '\t';
  public static final char DELIM_PIPE = '|';

  /**
   * Starts true and is only ever set false by delimiter detection; nothing sets it back to true,
   * so one failed detection stays visible to isValidDelimiter() for the life of this object.
   */
  private boolean _validDelimiter = true;

  // Available choices defined above; default is comma delimited
  private char _delimiter = DELIM_COMMA;
  private char _quoteChar = '"';
  private String _encoding = "ISO-8859-1";
  private Operation _operation = Operation.InsertOrUpdate;
  private DataType _dataType;
  private String _dateFormatString = DEFAULT_DATE_FORMAT;
  /**
   * Each format object is built from its string here and rebuilt by its setter, so the string and
   * the format object always agree. SimpleDateFormat is not thread-safe, so one instance should
   * not be shared across concurrent parses.
   */
  private DateFormat _dateFormat = new SimpleDateFormat(_dateFormatString);
  private String _timeFormatString = DEFAULT_TIME_FORMAT;
  private DateFormat _timeFormat = new SimpleDateFormat(_timeFormatString);
  private String _dateTimeFormatString = DEFAULT_DATE_TIME_FORMAT;
  private DateFormat _dateTimeFormat = new SimpleDateFormat(_dateTimeFormatString);
  private boolean _ignoreBlanks = true;
  private boolean _autoDetectEncoding = true;
  private Object _extraInfo = null;
  private boolean _detailedSuccess = false;
  private boolean _previewOnly = false;
  private String _defaultValueMarker = DEFAULT_VALUE_MARKER;
  private boolean _trimValues = false;

  /**
   * Constructor setting the data type and the default value marker.
   *
   * @param iType The type of entity being imported/exported.
   */
  public BatchOptions(DataType iType)
  {
    _dataType = iType;

    // The bundle marker overrides the built-in one only when it is non-empty, so an empty or
    // missing entry keeps the built-in marker.
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("clp_batch");
    String defaultValueMarker = bundle.getString("batch.options.default_value_marker.default");
    if(StringUtil.notEmpty(defaultValueMarker)) {
      _defaultValueMarker = defaultValueMarker.toLowerCase();
    }
  }

  public Object getExtraInfo()
  {
    return _extraInfo;
  }

  public void setExtraInfo(Object info)
  {
    _extraInfo = info;
  }

  /**
   * Accessor indicating the character used to delimit CSV entries.
   *
   * @return the character used to delimit CSV entries
   */
  public char getDelimiter()
  {
    return _delimiter;
  }

  /**
   * Modifier for setting the character used to delimit CSV entries.
   *
   * @param iDelim the character used to delimit CSV entries
   */
  public void setDelimiter(char iDelim)
  {
    _delimiter = iDelim;
  }

  public boolean getIgnoreBlanks()
  {
    return _ignoreBlanks;
  }

  public void setIgnoreBlanks(boolean ignoreBlanks)
  {
    _ignoreBlanks = ignoreBlanks;
  }

  /**
   * Returns the value used in the import files to represent default values.
   */
  public String getDefaultValueMarker()
  {
    return _defaultValueMarker;
  }

  /**
   * Set the value to use in the import file to represent default values.
   */
  public void setDefaultValueMarker(String marker)
  {
    // An empty marker would make every blank cell count as "use the default", so it is refused
    // with a localized message.
    if(StringUtil.isEmpty(marker)) {
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("clp_batch");
      throw new IllegalArgumentException(bundle.getString("batch.options.default_value_marker.invalid"));
    }
    _defaultValueMarker = marker.toLowerCase();
  }

  public char getQuoteChar()
  {
    return _quoteChar;
  }

  public void setQuoteChar(char iQuoteChar)
  {
    _quoteChar = iQuoteChar;
  }

  public DataType getDataType()
  {
    return _dataType;
  }

  public void setDataType(DataType iDataType)
  {
    _dataType = iDataType;
  }

  public Operation getOperation()
  {
    return _operation;
  }

  public void setOperation(Operation iOperation)
  {
    _operation = iOperation;
  }

  public String getEncoding()
  {
    return _encoding;
  }

  public void setEncoding(String iEncoding)
  {
    _encoding = iEncoding;
  }

  public boolean getAutoDetectEncoding()
  {
    return _autoDetectEncoding;
  }

  public void setAutoDetectEncoding(boolean iAutoDetectEncoding)
  {
    _autoDetectEncoding = iAutoDetectEncoding;
  }

  /**
   * Modifier used to set the format string used for time fields.
   *
   * @param iFormat the format string used for time fields
   */
  public void setTimeFormat(String iFormat)
  {
    _timeFormatString = iFormat;
    _timeFormat = new SimpleDateFormat(iFormat);
  }

  /**
   * Accessor returning a DateFormat for interpreting time fields.
   *
   * @return a DateFormat for interpreting time fields
   */
  public DateFormat getTimeFormat()
  {
    return _timeFormat;
  }

  /**
   * Accessor returning the format string for time fields.
   *
   * @return the format string for time fields
   */
  public String getTimeFormatString()
  {
    return _timeFormatString;
  }

  /**
   * Modifier used to set the format string used for date fields.
   *
   * @param iFormat the format string used for date fields
   */
  public void setDateFormat(String iFormat)
  {
    _dateFormatString = iFormat;
    _dateFormat = new SimpleDateFormat(iFormat);
  }

  /**
   * Accessor returning a DateFormat for interpreting date fields.
   *
   * @return a Java DateFormat for interpreting date fields
   */
  public DateFormat getDateFormat()
  {
    return _dateFormat;
  }

  /**
   * Accessor returning the format string for date fields.
   *
   * @return the format string for date fields
   */
  public String getDateFormatString()
  {
    return _dateFormatString;
  }

  /**
   * Modifier used to set the format string used for date and time fields.
   *
   * @param iFormat the format string used for data and time fields
   */
  public void setDateTimeFormat(String iFormat)
  {
    _dateTimeFormatString = iFormat;
    _dateTimeFormat = new SimpleDateFormat(iFormat);
  }

  /**
   * Accessor returning a DateFormat for interpreting date and time fields.
   *
   * @return a DateFormat for interpreting date and time fields
   */
  public DateFormat getDateTimeFormat()
  {
    return _dateTimeFormat;
  }

  /**
   * Accessor returning the format string for date and time fields.
   *
   * @return the format string for data and time fields
   */
  public String getDateTimeFormatString()
  {
    return _dateTimeFormatString;
  }


  /**
   * Reads the first line of the given stream to figure out which
   * delimiter separates the fields.
   *
   * @param inputStream
   */
  public void setDelimiterFromFile(InputStream inputStream)
  {
    // On any failure the finder still returns a comma and sets the invalid flag, so callers must
    // check isValidDelimiter() rather than trust the delimiter alone.
    DelimiterFinder df = new DelimiterFinder(inputStream);
    setDelimiter(df.getDelimiter());
  }

  /**
   * Given the specified file, set the delimiter
   * @param file
   * @throws FileNotFoundException 
   */
  public void setDelimiterFromFile(File file) throws FileNotFoundException
  {
    // The stream is closed by the finder after the first line is read; it cannot be reused for the
    // import itself.
    BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
    setDelimiterFromFile(bufferedInputStream);  
  }
  
  public boolean isDetailedSuccess()
  {
    return _detailedSuccess;
  }

  public void setDetailedSuccess(boolean iDetailedSuccess)
  {
    _detailedSuccess = iDetailedSuccess;
  }

  public boolean isPreviewOnly()
  {
    return _previewOnly;
  }

  public void setPreviewOnly(boolean previewOnly)
  {
    _previewOnly = previewOnly;
  }

  /**
   * Looks at the inputStream and attempts to determine which delimiter to use.
   * With a header row, the characters following the expected header names are
   * collected as candidates; otherwise the common delimiters are tried. Among
   * several candidates, the one splitting the line into the most fields wins.
   */
  private class DelimiterFinder
  {

    InputStream _is = null;

    public DelimiterFinder(InputStream inputStream)
    {
      _is = inputStream;
    }

    /**
     * Figures out what the delimiter should be
     * @return char delimiter
     */
    public char getDelimiter()
    {
      // Comma is the fallback returned whenever detection fails, even when the failure is an
      // exception.
      Reader r = null;
      char newDelim = ',';

      try {

        EntityHelper eh = EntityHelperFactory.getInstance(getDataType());

        r = FileUtil.getPreparedStreamReader(_is);

        String firstLine = null;
        BufferedReader reader = null;
        try {
          // Only the first line is read, trimmed so trailing whitespace cannot look like a
          // delimiter or an extra field.
          reader = new BufferedReader(r);
          firstLine = reader.readLine();
          if(firstLine != null) {
            firstLine = firstLine.trim();
          }
        } finally {
          IOUtil.silentClose(reader);
        }

        if(firstLine == null) {
          _validDelimiter = false;
        } else if(eh.getFixedHeaderRow() != null) {
          newDelim = checkDataRow(firstLine, eh);
        } else {
          newDelim = checkHeaderRow(firstLine, eh);
        }

      } catch(Exception ex) {
        // Any exception, including one from the helper lookup, is reduced to the invalid flag with
        // a comma result.
        _validDelimiter = false;

      } finally {
        IOUtil.silentClose(r);
      }
      return newDelim;
    }


    /**
     * This method will be used to determine the delimiter used when the input
     * file does not contain header rows.
     * @param first_line the first line of the input stream.
     * @param helper the entity helper for this stream.
     * @return The delmiter used in the input stream.
     */
    private char checkDataRow(String first_line, EntityHelper helper) throws IOException
    {
      List<Character> possibleDelimiters = new ArrayList<Character>();

      possibleDelimiters.add(DELIM_COMMA);
      possibleDelimiters.add(DELIM_COLON);
      possibleDelimiters.add(DELIM_TAB);
      possibleDelimiters.add(DELIM_PIPE);

      // The candidate must give at least the entity's minimum column count, which keeps, say, a
      // colon inside a time value from winning on a one-column split.
      Character delim = checkBestFit(first_line, possibleDelimiters, helper.minimumColumns());

      if(delim != null) {
        return delim.charValue();
      } else {
        _validDelimiter = false;
        return DELIM_COMMA;
      }
    }


    /**
     * This method will be used to find the delimiter used when the input file
     * contains a header row.
     *
     * @param first_line the first line of the input stream.
     * @param helper the entity helper for this input stream.
     * @return the delimiter used in the input stream.
     */
    private char checkHeaderRow(String first_line, EntityHelper helper) throws IOException
    {
      Set<Character> possibleDelimiters = new HashSet<Character>();

      // To keep from having an extra " characters hanging around
      // we'll replace them all with empty strings
      first_line = first_line.replaceAll(Pattern.quote(String.valueOf(getQuoteChar())), "");

      List<PropertyAttributeDefinition> attrDefs = helper.getSupportedAttributes();
      for(Iterator i = attrDefs.iterator(); i.hasNext(); ) {

        PropertyAttributeDefinition attrDef = (PropertyAttributeDefinition) i.next();
        String attrName = attrDef.getName();

        // When the name is absent, indexOf gives -1, so this index is meaningless; the contains()
        // check guards its use.
        int delimIndex = first_line.indexOf(attrName) + attrName.length();

        if(first_line.contains(attrName) && (delimIndex < first_line.length())) {
          // assume that the delimiter is the char following the header
          char delimiter = first_line.charAt(delimIndex);

          // Skip a double quote directly following the header name
          if(delimiter == '\"' && (delimIndex + 1 < first_line.length())) {
            delimiter = first_line.charAt(delimIndex + 1);
          }

          // Letters, digits and underscore are rejected so that a header name which is a prefix of
          // a longer one (name inside name_x) cannot offer '_' or a letter.
          if(isValidDelimiter(delimiter)) {
            possibleDelimiters.add(delimiter);
          }
        }
      }

      int size = possibleDelimiters.size();

      if(size == 0) {
        _validDelimiter = false;
        return DELIM_COMMA;
      } else if(size == 1) {
        return possibleDelimiters.iterator().next().charValue();
      } else {
        List<Character> characterList = new ArrayList<Character>();
        characterList.addAll(possibleDelimiters);
        // Candidates from a header row need no minimum field count; the set has two or more
        // entries, and at least one splits into one field or more, so the result is not null.
        return checkBestFit(first_line, characterList, 0).charValue();
      }
    }


    /**
     * Picks the delimiter that splits the line into the most fields, provided
     * it yields at least minFields fields.
     *
     * @param line the line to split
     * @param delimitersToCheck the candidate delimiters
     * @param minFields the minimum number of fields required
     * @return the best delimiter, or null if none qualifies
     */
    private Character checkBestFit(String line, List<Character> delimitersToCheck, int minFields) throws IOException
    {
      // Ties keep the earlier candidate, so in the data-row case the list order comma, colon, tab,
      // pipe breaks ties.
      Character bestDelimiter = null;
      int bestFit = 0;

      for(Character c : delimitersToCheck) {
        char delimiterToCheck = c.charValue();
        Reader readInString = new StringReader(line);

        CSVReader csvReader = new CSVReader(readInString, delimiterToCheck, getQuoteChar());

        // Splitting with CSVReader respects the quote character, so delimiters inside quoted
        // values do not add fields.
        String[] tokens = csvReader.readNext();

        int numFields = tokens.length;

        if(numFields >= minFields && numFields > bestFit) {
          bestFit = numFields;
          bestDelimiter = delimiterToCheck;
        }
      }
      return bestDelimiter;
    }


    /**
     * Determines whether or not a specific delimiter is a valid candidate.
     *
     * @param c the candidate delimiter
     * @return true if acceptable, else false
     */
    private boolean isValidDelimiter(char c)
    {
      // True for any character outside [a-zA-Z0-9_], including whitespace.
      return !String.valueOf(c).matches("[a-zA-Z0-9_]+");
    }
  }


  /**
   * Indicates that the specified/input stream(s) are valid
   * when we come out of getDelimiter()
   *
   * @return valid_delim
   */
  public boolean isValidDelimiter()
  {
    return _validDelimiter;
  }

  public boolean isTrimValues()
  {
    return _trimValues;
  }

  public void setTrimValues(boolean _trimValues)
  {
    this._trimValues = _trimValues;
  }

}
