/*
 * init must run before execute. It loads the "admin" bundle and reads any saved synchronization
 * data; if none exists, this run is the initial sync. It then parses -u -p -s -m -n -t with
 * Getopt, checks that the required flags are present and that any given field names resolve
 * through UserColumnMapping. On a later sync, field flags left empty fall back to the saved
 * values. execute copies the parsed values into a new ConnectSynchronizationData, saves it, runs
 * the sync, records the date and saves again, reporting the outcome through a ResultCode.
 */
package blackboard.platform.telephony;

import blackboard.base.InitializationException;
import blackboard.data.system.PersonalInformationAccess;
import blackboard.data.user.UserColumnMapping;
import blackboard.persist.PersistenceException;
import blackboard.platform.Application;
import blackboard.platform.BbServiceException;
import blackboard.platform.ResultCode;
import blackboard.platform.StatusCode;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.user.PersonalInformationAccessManagerFactory;
import blackboard.util.BbSystemWrapper;
import blackboard.util.PlatformUtil;
import blackboard.util.StringUtil;

import gnu.getopt.Getopt;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Command-line application that saves the Connect synchronization settings
 * and runs a full synchronization.
 */

public class ConnectSyncApplication implements Application
{
  public static final String RESOURCE_BUNDLE = "admin";
  
  public static final String PARSE_TAG = "ConnectSyncApplication";

  public static final String VALID_ARGS = "u:p:s:m:n:t:";
  
  public static final String SMS_PHONE_FIELD = "SMS PHONE NUMBER FIELD";
  
  public static final String T2V_PHONE_FIELD = "T2V PHONE NUMBER FIELD";
  
  public static final String USER_MAPPING_FIELD = "USER MAPPING KEY FIELD";
  
  public static final String INVALID_FIELD = "connect.util.sync.invalid.field";
  
  /**
   * Starts as a failed result; execute replaces it only after a successful sync, so every error
   * message is set on this initial object.
   */
  protected ResultCode _resultCode = new ResultCode(false);

  protected StatusCode _statusCode;
  
  protected BbResourceBundle _resBundle;
  
  protected ConnectSynchronizationData _syncData;
  
  /**
   * Chooses which flags checkRequiredParams demands and whether setFieldDefaults fills gaps from
   * saved data.
   */
  protected boolean _initialSync = true;
  
  protected String _connectUser = null;
  
  protected String _connectPwd = null;
  
  protected String _sisCode = null;
  
  protected String _userMapKey = null;
  
  protected String _smsPhoneNum = null;
  
  protected String _t2vPhoneNum = null;
  
  /**
   * Listed by printUsage as the -m options; validatePhoneAndMapFields itself checks only that the
   * name resolves through UserColumnMapping.
   */
  private static final List<UserColumnMapping> MAPPING_KEY_FIELDS = Collections.unmodifiableList(
        Arrays.asList(
            UserColumnMapping.batch_uid, 
            UserColumnMapping.pk1
        )
      );
  
  /**
   * Columns left out of the phone field options that printUsage shows.
   */
  private static final List<UserColumnMapping> FIELDS_DISALLOWED_AS_PHONE_NUMBER = Collections.unmodifiableList(
        Arrays.asList(
            UserColumnMapping.firstname,
            UserColumnMapping.lastname,
            UserColumnMapping.user_id,
            UserColumnMapping.email,
            UserColumnMapping.passwd,
            UserColumnMapping.institution_roles_pk1
        )
      );
  
  public void init(ConfigurationService configurationService, String[] params) throws InitializationException 
  {
    _statusCode = StatusCode.INITIALIZING;

    try 
    {
      _resBundle = BundleManagerFactory.getInstance().getBundle(RESOURCE_BUNDLE);
    } 
    catch (Exception e) 
    {
      throw new InitializationException(
        "Cannot initialize bundle " + RESOURCE_BUNDLE, e);
    }
    
    try 
    {
      _syncData = 
            ConnectSynchronizationManagerFactory.getInstance().getSynchronizationData();
      // A null result means no settings were saved before, so every flag becomes required.
      _initialSync = (_syncData == null);
    }
    catch (PersistenceException pe)
    {
      throw new InitializationException("Error initializing the synchronization data: ", pe);
    }
    
    Getopt opt = new Getopt(PARSE_TAG, params, VALID_ARGS);
    // Silences Getopt's own error output; an unknown flag comes back as a character no case
    // matches and is ignored.
    opt.setOpterr(false);
    int c;
    
    // getopt returns -1 once the options run out.
    while ((c = opt.getopt()) != -1)
    {
      switch (c) 
      {
        case 'u':
          _connectUser = opt.getOptarg();
          break;
        case 'p':
          _connectPwd = opt.getOptarg();
          break;
        case 's':
          _sisCode = opt.getOptarg();
          break;
        case 'm':
          _userMapKey = opt.getOptarg();
          break;
        case 'n':
          _smsPhoneNum = opt.getOptarg();
          break;
        case 't':
          _t2vPhoneNum = opt.getOptarg();
          break;
      }
    }
    
    // Required flags are checked first, then field names are validated, and defaults come last, so
    // values taken from saved data are not validated again.
    checkRequiredParams();
    validatePhoneAndMapFields();
    
    if (!_initialSync) {
      setFieldDefaults();
    }
  }
  
  private void printUsage() 
  {
    Map<String, PersonalInformationAccess> columnMapping = 
                          PersonalInformationAccessManagerFactory.getInstance().getColumnNameMappings();

    List<String> mappingKeyFieldOptions = new ArrayList<String>();
    for (UserColumnMapping col : MAPPING_KEY_FIELDS) 
    {
      mappingKeyFieldOptions.add(col.getUserDefString());
    }
    
    // A column is offered only if it has a PersonalInformationAccess entry marked as displayed and
    // is not in the disallowed list; the names are then sorted alphabetically.
    List<String> phoneFieldOptions = new ArrayList<String>();
    for (UserColumnMapping col : UserColumnMapping.values())
    {
      PersonalInformationAccess pia = columnMapping.get(col.name());
      if (pia != null
          && pia.getIsDisplayed()
          && !FIELDS_DISALLOWED_AS_PHONE_NUMBER.contains(col))
      {
        phoneFieldOptions.add(col.getUserDefString());
      }
    }
    Collections.sort(phoneFieldOptions);
    
    BbSystemWrapper
        .println("Usage: ConnectInitialSync.{bat,sh} -u [USERNAME] -p [PASSWORD] "
            + "-s [SIS CODE] -m [USER MAPPING KEY FIELD] -n [SMS PHONE NUMBER FIELD] "
            + "-t [T2V PHONE NUMBER FIELD]");
    BbSystemWrapper.println("   Valid values for the following parameters:");
    BbSystemWrapper.println("   -m          " + 
                    StringUtil.join(mappingKeyFieldOptions, "\n               "));
    BbSystemWrapper.println("   -n, -t      " + 
                            StringUtil.join(phoneFieldOptions, "\n               "));
    BbSystemWrapper.println("");
    
  }
  
  private void checkRequiredParams() throws InitializationException, IllegalArgumentException
  {
    // msg stays null when the flags are acceptable and each failing branch sets it; an empty or
    // null password is shown as given, and any other password as eight asterisks.
    String msg = null;
    // the password is masked so it does not end up in the error output
    String maskedPwd = StringUtil.isEmpty(_connectPwd) ? _connectPwd : "********";
    try
    {
      // On the initial sync all six flags must be non-empty; for example, leaving out -t on the
      // first run fails here even if the other five are set.
      if (_initialSync 
            && (StringUtil.isEmpty(_connectUser) || StringUtil.isEmpty(_connectPwd) 
                  || StringUtil.isEmpty(_sisCode) || StringUtil.isEmpty(_userMapKey)
                  || StringUtil.isEmpty(_smsPhoneNum) || StringUtil.isEmpty(_t2vPhoneNum)))
      {
        String required = 
          "{-u:Connect User Account, -p:Connect Password, -s:SIS Code, " + 
          "-m:User Mapping Key Field, -n:SMS Phone Number Field, " + 
          "-t:Text-to-Voice Phone Number Field}";
        String provided = 
            "-u " + _connectUser + " -p " + maskedPwd 
            + " -s " + _sisCode + " -m " + _userMapKey 
            + " -n " + _smsPhoneNum + " -t " + _t2vPhoneNum;
        
        // The format string is also the bundle key: {0} is the platform line break, {1} the
        // required flags, {2} the optional ones (empty here) and {3} what was given.
        msg = MessageFormat.format(_resBundle.getString(
              "Invalid parameter list provided.{0}" + "Flags {1} required.{0}" 
              + "Flags {2} optional.{0}" + "Provided {3}{0}" + "Review documentation."), 
              PlatformUtil.EOL(), 
              required, 
              "",
              provided);
      }
      else if (!_initialSync && (_connectUser == null || _connectPwd == null 
                                        || _sisCode == null))
      {
        // On later syncs only -u, -p and -s are required, and only null fails, so an empty value
        // passes; -n and -t are optional because setFieldDefaults fills them from saved data.
        String required = 
            "{-u:Connect User Account, -p:Connect Password, -s:SIS Code}";
        String provided = 
              "-u " + _connectUser + " -p " + maskedPwd 
              + " -s " + _sisCode;
        String optional = 
            "{-n:SMS Phone Number Field, -t:Text-to-Voice Phone Number Field}";
        
        msg = MessageFormat.format(_resBundle.getString(
              "Invalid parameter list provided.{0}" + "Flags {1} required.{0}" 
              + "Flags {2} optional.{0}" + "Provided {3}{0}" + "Review documentation."), 
              PlatformUtil.EOL(), 
              required, 
              optional,
              provided);        
      }
      else if (!_initialSync && StringUtil.notEmpty(_userMapKey))
      {
        // Once a sync has been saved, passing -m is rejected, so the mapping key cannot change
        // through this tool.
        msg = _resBundle.getString("connect.util.already.synced.usermap");
      }
      
      if (msg != null)
      {
        // Thrown only to reach the catch below, which prints the usage text and rethrows with the
        // same message.
        throw new InitializationException(msg);
      }
    }
    catch (InitializationException ie)
    {
      printUsage();
      throw new InitializationException(msg);
    }
  }
  
  /**
   * Fills only the flags left empty from the saved data, so a flag given on the command line
   * overrides the saved value.
   */
  private void setFieldDefaults() {
    if (StringUtil.isEmpty(_smsPhoneNum)) 
    {
      _smsPhoneNum = _syncData.getSmsPhoneField();
    }
    
    if (StringUtil.isEmpty(_t2vPhoneNum)) 
    {
      _t2vPhoneNum = _syncData.getT2vPhoneField();
    }
    
    if (StringUtil.isEmpty(_userMapKey)) 
    {
      _userMapKey = _syncData.getMappingKeyField();
    }
  }
  
  private void validatePhoneAndMapFields() throws InitializationException 
  {
    // Each non-empty name must resolve through UserColumnMapping; an unresolved one prints usage
    // and fails with a message naming that field. Empty names are skipped here, since
    // checkRequiredParams and setFieldDefaults handle them.
    if (StringUtil.notEmpty(_smsPhoneNum)) 
    {
      try 
      {
        UserColumnMapping.getColumnMappingByUserDef(_smsPhoneNum);
      }
      catch (IllegalArgumentException iae)
      {
        String msg = _resBundle.getString(INVALID_FIELD, SMS_PHONE_FIELD);
        printUsage();
        throw new InitializationException(msg); 
      }
    }
    if (StringUtil.notEmpty(_t2vPhoneNum)) 
    {
      try 
      {
        UserColumnMapping.getColumnMappingByUserDef(_t2vPhoneNum);
      }
      catch (IllegalArgumentException iae)
      {
        String msg = _resBundle.getString(INVALID_FIELD, T2V_PHONE_FIELD);
        printUsage();
        throw new InitializationException(msg); 
      }
    }
    if (StringUtil.notEmpty(_userMapKey)) 
    {
      try 
      {
        UserColumnMapping.getColumnMappingByUserDef(_userMapKey);
      }
      catch (IllegalArgumentException iae)
      {
        String msg = _resBundle.getString(INVALID_FIELD, USER_MAPPING_FIELD);
        printUsage();
        throw new InitializationException(msg); 
      }
    }
  }
  
  public void abort() 
  {
    // Changes only the status field, and only while a run is OPERATING; in any other state the
    // call does nothing.
    if (_statusCode != StatusCode.OPERATING) 
    {
      return;
    }
    _statusCode = StatusCode.EXITED;
  }

  public ResultCode execute() throws BbServiceException 
  {
    _statusCode = StatusCode.OPERATING;
    // Without an integrated SMS provider nothing is saved or synced, and the result stays failed
    // with an explanatory message.
    if (SmsManagerFactory.getInstance().isSmsProviderIntegrated())
    {
      ConnectSynchronizationManager syncMgr = 
          ConnectSynchronizationManagerFactory.getInstance();
      ConnectSynchronizationData syncData = new ConnectSynchronizationData();

      syncData.setConnectUserName(_connectUser);
      syncData.setConnectUserPassword(_connectPwd);
      syncData.setInstitutionSisCode(_sisCode);
      syncData.setMappingKeyField(_userMapKey);
      syncData.setSmsPhoneField(_smsPhoneNum);
      syncData.setT2vPhoneField(_t2vPhoneNum);

      try {
        // Settings are saved before the sync, so they are stored even if the sync throws; the
        // second save adds the last synchronization date.
        syncMgr.saveSynchronizationData(syncData);
        syncMgr.performFullSynchronization(syncData);
        // The date is set only after performFullSynchronization returns without throwing.
        syncData.setLastSynchronzationDate(Calendar.getInstance());
        syncMgr.saveSynchronizationData(syncData);
        _resultCode = new ResultCode(true);
        String successMsg = _resBundle.getString(
                  "connect.contact.sync.success.saved.and.sync", _connectUser);
        _resultCode.setMessage(successMsg);
      } 
      catch (SynchronizationException e) 
      {
        String errorMsg = null;
        // Invalid credentials get their own message; any other error key gets the generic failure
        // text.
        if (e.getErrorKey() == SynchronizationException.ErrorKey.InvalidCredentials) 
        {
          errorMsg = _resBundle.getString(
                                    "connect.contact.sync.failure.invalid.credentials");
        }
        else
        {
          errorMsg = _resBundle.getString("connect.contact.sync.failure.unknown");
        }
        _resultCode.setMessage(errorMsg);
        _resultCode.setError(e);
      } 
      catch (Exception e) 
      {
        // Any other exception, including a failed save, is reported with its own message and kept
        // as the error.
        _resultCode.setMessage(e.getMessage());
        _resultCode.setError(e);
      }
    }
    else
    {
      String msg = _resBundle.getString("connect.contact.sync.failure.not.integrated");
      _resultCode.setMessage(msg);
    }

    // Reached on every path that does not throw, so getStatusCode reports EXITED once execute
    // returns.
    _statusCode = StatusCode.EXITED;
    return _resultCode; 
  }

  public StatusCode getStatusCode() 
  {
    return _statusCode;
  }
  
}
