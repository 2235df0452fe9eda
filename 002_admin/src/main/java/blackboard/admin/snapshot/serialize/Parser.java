package blackboard.admin.snapshot.serialize;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.integration.IntegrationImportContext;
import blackboard.admin.snapshot.SnapshotException;
import blackboard.admin.snapshot.authority.Authority;
import blackboard.admin.snapshot.config.MsgConstants;
import blackboard.admin.snapshot.util.ConversionUtility;
import blackboard.data.BbObject;
import blackboard.data.ValidationException;
import blackboard.platform.LicenseComponent;
import blackboard.platform.LicenseManagerFactory;
import blackboard.platform.StatusCode;
import blackboard.util.TextFormat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Provides a default implementation of the IParser interface.
 * @note see @IParser
 */
public abstract class Parser
    implements IParser
{
  /** Marker value for clearing a field value explicitly */
  public static final String PARSER_CLEAR_VALUE = "{CLEAR_VALUE}";

  /** Contains the header index to friendly name mappings found within the snapshot file header */
  protected final Map<String, String> _fieldMapping = new HashMap<String, String>();

  /** Contains the authority under which the snapshot will rely on for operational considerations */
  protected Authority _authority;

  /** Contains the list of positional mappings that define the methods responsible for marshalling the
   * parameters onto a given BbObject as defined by the snapshot file header */
  protected LinkedList<String> _posMapping;
  /** Contains the list of positional mappings associated with the legacy version of the snapshot*/
  protected LinkedList<String> _legacyPosMapping;

  /** Contains the override mask which determines which fields are allowed to push data onto their respective BbObjects */
  protected BitSet _overrides;

  /** Contains the conversion utility used when converting field texts */
  protected ConversionUtility _conversionUtil;

  /** Contains the reader which the parser will defer from in order to acquire the snapshot text */
  protected Reader _reader;

  private int _batchSize = 0;

  protected Parser() {

  }

  public Authority getAuthority()
  {
    return _authority;
  }

  /**
   * Initializes the parser by processing the reader for the snapshot file
   * @param authority The authority for which operational considerations such as mode of operation,
   * as well as configuration settings are managed
   * @param read The reader from which the parser will acquire the snapshot flat file for processing.
   */
  public void init(Authority authority, Reader read)
  {
    _authority = authority;
    // Wrapped so the line reader in execute reads buffered text.
    _reader = new BufferedReader(read);
    _conversionUtil = new ConversionUtility(_authority.getConfigurationManager());

  }

  /**
   * Asserts the integration API license unless the authority skips the license check,
   * the operation is a clone or the import runs offline.
   */
  public void checkApiLicensing() {
    // A false checkLicense skips every later check.
    if (!_authority.checkLicense())
      return;

    if (_authority.getOperation() == Authority.Operation.CLONE)
      return;

    if (IntegrationImportContext.getInstance().getIsOfflineImport())
      return;

    LicenseManagerFactory.getInstance().runtimeAssertIsLicensed (LicenseComponent.INTEGRATION_APIS);
  }

  /**
   * Executes the parser in terms of processing the snapshot file and committing the results
   * gained from the snapshot file.
   */
  public void execute()
      throws SnapshotException
  {
    checkApiLicensing();

    //initialize the mapping functions and the control mask
    try
    {
      parameterMappingInitialization();
      controlMaskInitialization();
    }
    catch (Exception exc)
    {
      // Setup failures stop the import before any line is read.
      throw new SnapshotException(_authority.getConfigurationManager().getMessage("parser.init.failure"), exc);
    }

    try
    {
      boolean foundHeader = false;

      // A batch commits once more than this many objects are queued, e.g. a setting of 100 commits
      // at the 101st object.
      int maxBatchSize = _authority.getConfigurationManager().getNumericSetting("snapshot.batch.size");
      int waitLength = _authority.getConfigurationManager().getNumericSetting("wait.length");

      String line;
      LineNumberReader lr = new LineNumberReader(_reader);
      // A status of ABORTING stops reading at the next line; objects already queued are still
      // committed in the finally block.
      while (null != (line = lr.readLine()) && _authority.getStatus() != StatusCode.ABORTING)
      {
        if(line.length() == 0)
          continue;

        LineType type = LineType.determineLineType(line);

        if(LineType.Footer == type)
          break;

        try
        {
          // The first non-empty, non-footer line must be a valid header, otherwise the whole run
          // fails.
          if(!foundHeader)
          {
            // The header line is echoed to the error stream before it is validated.
            _authority.getLogger().writeToErrorStream(line + MsgConstants.MSG_CRLF);
            // The header is validated in lower case, but reviewDynamicHeader lowercases each field
            // itself.
            if (validateHeaderForRequiredFields(line.toLowerCase()))
            {
              reviewDynamicHeader(line);
              foundHeader = true;
              continue;
            }
            else
            {
              String msg = _authority.getConfigurationManager().getMessage("parser.header.required");
              throw new SnapshotException(msg);
            }
          }

          _authority.getLogger().stdOutLogCount(false);
          IAdminObject obj = unmarshallObject(line);

          // store the 'line' as the 'embedded' BbAttribute
          ((BbObject)obj).getBbAttributes().setString("embed", line);

          queue(obj);
          _batchSize ++;

          if(_batchSize > maxBatchSize)
          {
            _authority.commit();
            _batchSize = 0;
          }
        }
        catch(ValidationException vexc)
        {
          // Invalid lines are logged and skipped, so one bad record does not stop the import.
          _authority.getLogger().logError(line, vexc);
        }
        catch(IllegalArgumentException iarg)
        {
          _authority.getLogger().logError(line, iarg);
        }

        if(waitLength > 0)
        {
          Thread.yield();
          try
          {
            // The setting is in seconds; e.g. 2 pauses 2000 ms after every line, including skipped
            // ones.
            Thread.sleep(waitLength * 1000);
          }
          catch (InterruptedException e)
          {
          }
        }
      }
    }
    catch (IOException ioExc)
    {
      throw new SnapshotException(_authority.getConfigurationManager().getMessage("stream.err.io"), ioExc);
    }
    finally
    {
      try
      {
        // A final commit flushes the remaining partial batch; its failure is logged and not
        // rethrown.
        _authority.commit();
      }
      catch (SnapshotException sexc)
      {
        String msg = _authority.getConfigurationManager().getMessage("db.general.failure");
        _authority.getLogger().logError(msg, sexc);
      }

      _authority.getLogger().stdOutLogCount(true);

    }
  }

  /**
   * Retrieves the list of available legacy position names which this parser will defer to
   * when marshalling the snapshot file
   */
  public LinkedList<String> getLegacyPositionMapping()
  {
    return _legacyPosMapping;
  }

  /**
   * Retrieves the list of position names which this parser will defer to when
   * marshalling the snapshot file
   * @return The position mapping (e.g. mapping of reflection or callback methods which
   * the parser will defer to when importing)
   */
  public LinkedList<String> getPositionMapping()
  {
    return _posMapping;
  }

  /**
   * Executes unmarshalling a given line from the snapshot file. Based on the
   * override mask, this will translate each field onto the respective BbObject
   * found within the snapshot.
   * @param token The token that contains the snapshot file buffer data
   * @return An IAdminObject compliant object that was mutated according to the
   * snapshot file data
   * @throws ValidationException Signals that the token data was considered invalid
   */
  public IAdminObject unmarshallObject(String token)
      throws ValidationException
  {
    IAdminObject obj = getObjectInstance();

    if (null != _authority.getDataSource())
      obj.getBbAttributes().setId("DataSourceId", _authority.getDataSource().getId());

    String delimiter = String.valueOf(_authority.getConfigurationManager().getDelimiter());
    String escape = _authority.getConfigurationManager().getEscapeSequence();
    String errorDelimiter = _authority.getConfigurationManager().getSetting("error.delimeter");

    int relativePos = 0;
    boolean attributeToggle = false;
    boolean escapeToggle = false;
    String tmp = "";
    // Delimiters are returned as tokens so that empty fields can be counted.
    StringTokenizer tkn = new StringTokenizer(token,delimiter, true);
    while(tkn.hasMoreElements())
    {
      String buffer = (String)tkn.nextElement();
      if(escapeToggle)
      {
        escapeToggle = false;
        tmp += buffer;
      }
      else
        tmp = buffer;

      // A field ending in the escape sequence stands for a literal delimiter; the next token is
      // dropped and text keeps collecting. Only one trailing character is removed, so the escape
      // is expected to be a single character.
      if(tmp.endsWith(escape))
      {
        tmp = tmp.substring(0, tmp.length() -1);
        tmp = tmp + delimiter;
        escapeToggle = true;

        // skip the escaped delimiter token and keep collecting the field
        if(tkn.hasMoreElements())
        {
          tkn.nextElement();
          continue;
        }
      }
      else if(tmp.equals(delimiter))
      {
        // A delimiter right after a field only ends it; a delimiter after another delimiter marks
        // an empty field and moves the position on.
        if(!attributeToggle)
          relativePos ++;
        attributeToggle = false;

        continue;
      }

      // Fields beginning with the error delimiter are skipped and do not advance the position.
      if(tmp.indexOf(errorDelimiter) == 0)
        continue;

      int absolutePos;
      Map<String, String> nonBlankPositions = new HashMap<String, String>();
      attributeToggle = true;
      String mapKey = "";

      try
      {
        // Legacy header names are tried first; a name not found gives index -1, which get rejects,
        // so control falls through to the current mapping.
        absolutePos = _legacyPosMapping.indexOf(_fieldMapping.get(String.valueOf(relativePos)));
        mapKey = _legacyPosMapping.get(absolutePos);
        nonBlankPositions.put(mapKey, String.valueOf(absolutePos));

      }
      catch(Exception exc)
      {
        absolutePos = -1;
      }

      if(absolutePos == -1)
      {
        try
        {
          absolutePos = _posMapping.indexOf(_fieldMapping.get(String.valueOf(relativePos)));
          mapKey = _posMapping.get(absolutePos);
          nonBlankPositions.put(mapKey, String.valueOf(absolutePos));
        }
        catch(Exception exc)
        {
          absolutePos = -1;
        }
      }

      if(tmp.length() > 0)
      {
        BitSet overrides = getOverrideMask();

        // A field counts as dirty when the override bit is off, or when a clone touches a template
        // field; unknown positions (-1) are never dirty.
        boolean isNotDirty = ((absolutePos < 0 || overrides.get(absolutePos))
                            && (_authority.getOperation() != Authority.Operation.CLONE || mapKey.indexOf("template") <= -1));

        // Empty fields are never passed on, so they leave the target value unchanged.
        handleAttributeMapping(obj, absolutePos, tmp, !isNotDirty);
      }

      relativePos++;
    }

    return obj;
  }

  /**
   * Acquires the associated data field found within the snapshot file,
   * based on the index of the data field index
   * @param pos The index of the data field this method will acquire the
   * data setting associated with it.
   * @return The data setting for the respective header index or NULL should
   * the position not be available.
   */
  public String getSetting(int pos)
  {
    String[] dataColumnList = getBbListing();

    // Out-of-range positions, including negatives, give null rather than an exception.
    if(pos < 0 || pos >= dataColumnList.length)
      return null;

    return dataColumnList[pos];
  }

  /**
   * Retrieves the mask for which this parser will rely on when deferring from
   * the controller for which fields it will push data onto the BbObject, based
   * on the authority.
   * @return The bit-set representation of the binary on / off's to indicate
   * which fields present within the snapshot file may be pushed onto the target
   * BbObject instance.
   */
  public BitSet getOverrideMask()
  {
    return _overrides;
  }

  /**
   * Queues a new IAdminObject instance or a populated IAdminObject with the authority.
   * @param ao The IAdminObject instance that was mutated based on the snapshot file
   */
  public void queue(IAdminObject ao)
  {
    _authority.queue(ao);
  }

  /**
   * Determines whether or not a given string data is utilized to represent
   * a non-null field.
   * @param tag the data which is presenting itself
   * @return TRUE if the data presents itself as 'null' or empty, otherwise FALSE.
   */
  protected boolean isTagEmpty(String tag)
  {
    return (null == tag || tag.length() == 0);
  }

  /**
   * Trims the given string to the maximum length allowed. If the value is dirty and
   * trimming leaves nothing of a non-empty string, the clear value marker is returned.
   * @param isDirty Whether or not the string value is considered dirty and requires the augmentation
   * of the representation of clearing strings
   * @param str The string which should be formatted
   * @param lenLimit The maximum length allowed
   * @return The formatted 'string' which should be utilized in place of the string
   */
  protected String formatString(boolean isDirty, String str, int lenLimit)
  {
    String ret = TextFormat.trimString(str, lenLimit);

    // Only dirty values whose text is trimmed away entirely turn into the clear marker; an already
    // empty input stays empty.
    if (isDirty && ret.length() < 1 && str.length() > 0)
      return PARSER_CLEAR_VALUE;

    return ret;
  }

  /**
   * Acquires a new instance of the object that should be used in order to push data
   * onto for reflective/creation purposes.
   * @return An IAdminObject instance for which should be marshalled onto with the snapshot
   * file data.
   */
  protected abstract IAdminObject getObjectInstance();

  /**
   * This routine actually maps the incoming value onto the IAdminObject for the given
   * position
   * @param obj The IAdminObject instance that should be mutated
   * @param position The position of the IAdminObject which should be mutated
   * @param value The string value representing the value that will be marshalled
   * @param isDirty Whether or not a 'nothing' value will really be null
   * @throws ValidationException Signals that a given mutation was unable to succeed
   */
  protected abstract void handleAttributeMapping(IAdminObject obj, int position, String value, boolean isDirty)
        throws ValidationException;

  /**
   * Validates the header for required fields.
   * @param header The snapshot header which should be validated against
   * @return TRUE if it is considered legal, otherwise FALSE.
   */
  protected abstract boolean validateHeaderForRequiredFields(String header);

  /**
   * Retrieves the full listing of snapshot header indices
   * @return The array containing all of the header index names
   */
  protected abstract String[] getBbListing();

  /**
   * Validates the individual label to ensure that the header is valid.
   * @param label The label within the snapshot header being considered for this parser
   * @return TRUE is considered valid, otherwise FALSE is considered invalid.
   */
  protected abstract boolean validateHeaderLabel(String label);

  /**
   * Executes the mapping initialization routine for all parameters within the reflective
   * or callback position mapping listing.
   * @throws SnapshotException Signals that a particular mapping method could not be mapped
   * to a method within the parser.
   */
  protected abstract void parameterMappingInitialization()
      throws SnapshotException;

  /**
   * Executes an initialization process for the override engine (which fields are allowed to
   * mutate versus those that are allowed to be honored too)
   * @throws SnapshotException Signals that the override mask could not be initialized
   */
  protected abstract void controlMaskInitialization()
      throws SnapshotException;

  private void reviewDynamicHeader(String line)
  {
    ValidationException ve = new ValidationException();

    String msg = _authority.getConfigurationManager().getSetting("data.delimeter");
    // The header is split on its own "data.delimeter" setting, without returning delimiters, so
    // empty header fields are dropped.
    StringTokenizer tkn = new StringTokenizer(line, String.valueOf(msg), false);

    int pos = 0;

    while(tkn.hasMoreElements())
    {
      String field = ((String)tkn.nextElement()).toLowerCase().trim();
      // Header positions are keyed as strings, e.g. "0", "1", matching the relative positions used
      // in unmarshallObject.
      _fieldMapping.put(String.valueOf(pos), field);

      if (_authority.getConfigurationManager().getSetting("header.validation").equalsIgnoreCase("y") &&!validateHeaderLabel(field))
        ve.addWarning(field, _authority.getConfigurationManager().getMessage("parser.header.label"));

      pos ++;
    }

    // Label problems are only logged as warnings; the header is still accepted.
    if (ve.getWarnings().size() > 0)
      _authority.getLogger().logWarning(ve.getLocalizedMessage(), ve);
  }

  private enum LineType
  {
    Header,
    Footer,
    Normal;

    public static LineType determineLineType(String line)
    {
      // Header detection is not used by execute, which treats the first data-bearing line as the
      // header.
      if(line.contains("***FileHeader"))
        return Header;

      if(line.contains("***FileFooter"))
        return Footer;

      return Normal;
    }
  }
}
