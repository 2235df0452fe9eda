/*
 * Command-line tool that lists cloud storage locations, creates or modifies one, or assigns one to
 * a document store. main registers the actions and the option rules on an ApirunUtility, parses
 * the arguments, reads the option values and builds an instance whose constructor checks again
 * what the chosen action needs; proceed then runs that action inside one admin Context. Each stage
 * is guarded by areArgsOk, so a parse or rule failure skips the remaining stages and ends with
 * help text and an ARGUMENT_ERROR result. Any thrown exception is logged as EXCEPTION, and the
 * process always exits with the value finishScript returns.
 */
package com.bridelin.storageServer.cloudStorage;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.AwsCloudStorageConfig;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CloudStorageLocation;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.util.api.ApirunUtility;
import com.bridelin.util.api.ScriptArgumentPattern;

import java.util.LinkedHashMap;

import org.apache.commons.lang.StringUtils;

public class ManageCloudStorage
{
  /**
   * Maps each action name typed on the command line to its help description; addOptions and
   * addRules walk values(), so a new constant is offered as an action automatically but still
   * needs its own rules and a case in proceed.
   */
  public enum Operation {
    OP_LIST("list", "Show the list of all cloud storage locations."),
    OP_CREATE("create", "Create a new cloud storage location."),
    OP_MODIFY("modify", "Modify existing cloud storage location."),
    OP_ASSIGN("assign", "Assign the existent cloud storage locations to the existent document store.");

    private Operation(String p_actionName, String p_description)
    {
      m_actionName = p_actionName;
      m_description = p_description;
    }
    String getActionName() { return m_actionName; }
    String getDescription() { return m_description; }
    private String m_actionName = null;
    private String m_description = null;

    /**
     * Linear scan with a case-sensitive equals: "list" gives OP_LIST, but "List" or an unknown
     * name gives null, and so does a null argument, since equals(null) is false.
     */
    public static Operation getOperationFromName(String p_actionName)
    {
      for (Operation l_operation : Operation.values())
      {
        if (l_operation.getActionName().equals(p_actionName))
          return l_operation;
      }
      return null;
    }
  }

  public static void main(String[] p_args)
  {
    ApirunUtility l_script = new ApirunUtility("CreateCloudStorage", 0, getUtilityUsage());
    ApirunUtility.ScriptResult l_exitCode = ApirunUtility.ScriptResult.SUCCESS;

    try
    {
      // Rules and options are registered before parseCommandLine so that parsing checks the
      // arguments against them.
      addRules(l_script);
      addOptions(l_script);
      l_script.parseCommandLine(p_args);

      Operation l_operation = null;
      String l_cloudAccessId = null;
      String l_password = null;
      String l_container = null;
      String l_documentStore = null;
      // Starts at the default and is replaced only when the option is present, so CREATE and
      // MODIFY get a non-blank endpoint unless the user passes a blank one, which the constructor
      // then rejects.
      String l_endPoint = CLOUD_DEFAULT_END_POINT;
      String l_relativePath = null;
      // 0 stands for "not given": the constructor rejects 0 for ASSIGN and MODIFY, so a location
      // whose ID is 0 cannot be targeted from here.
      int l_cloudStorageLocationId = 0;

      if (l_script.areArgsOk())
      {
        l_operation = Operation.getOperationFromName(l_script.getActionOptionStringValue());
        l_documentStore = l_script.getOptionDocumentStore();
        l_cloudAccessId = l_script.getOptionStringValue(OPTION_CLOUD_ACCESS_ID);
        l_password = l_script.getOptionStringValue(OPTION_PASSWORD);
        l_container = l_script.getOptionStringValue(OPTION_CONTAINER);
        if (l_script.hasOption(OPTION_CLOUD_STORAGE_ID))
          l_cloudStorageLocationId = l_script.getOptionIntValue(OPTION_CLOUD_STORAGE_ID);
        if (l_script.hasOption(OPTION_END_POINT))
          l_endPoint = l_script.getOptionStringValue(OPTION_END_POINT);
        if (l_script.hasOption(OPTION_RELATIVE_PATH))
        {
          l_relativePath = l_script.getOptionStringValue(OPTION_RELATIVE_PATH);
          // A blank value is turned into null, so an argument of two spaces behaves like leaving
          // the option out and blobs go to the container root.
          if (StringUtils.isBlank(l_relativePath))
            l_relativePath = null;
        }
      }

      // Every declared constant passes; the default branch throws InternalException, which the
      // outer catch logs and turns into the EXCEPTION result.
      if (l_script.areArgsOk())
      {
        switch (l_operation)
        {
        case OP_ASSIGN:
        case OP_CREATE:
        case OP_MODIFY:
        case OP_LIST:
          break; //valid value
        default:
          throw new InternalException("Unrecognized Operation: \"" + l_operation + "\"");
        }
      }

      if (l_script.areArgsOk())
      {
        // The constructor may throw InternalException for missing values; that too ends in the
        // outer catch rather than in the ARGUMENT_ERROR branch.
        ManageCloudStorage l_regenerator = new ManageCloudStorage(l_operation, l_script, l_cloudAccessId, l_password,
                                                        l_container, l_documentStore, l_endPoint, l_cloudStorageLocationId, l_relativePath);
        l_regenerator.proceed();
      }

      // Reached with args still bad only when an earlier stage was skipped, so help and error are
      // printed instead of running anything.
      if (!l_script.areArgsOk())
      {
        l_script.printHelpAndError();
        l_exitCode = ApirunUtility.ScriptResult.ARGUMENT_ERROR;
      }
    }
    catch(Exception l_e)
    {
      // Catches failures from rule setup, parsing, validation and proceed alike; the EXCEPTION
      // code is then passed to finishScript in the finally block.
      l_script.log(l_e);
      l_exitCode = ApirunUtility.ScriptResult.EXCEPTION;
    }
    finally
    {
      //Shut down script connection, but follow the script's recommendation for what to return
      System.exit(l_script.finishScript(l_exitCode));
    }
  }

  /**
   * Constructor
   * @param p_operation     the operation to perform
   * @param p_cloudStorageLocationId  cloud storage location id
   * @param p_documentStore document store id
   * @throws InternalException
   */
  public ManageCloudStorage(Operation p_operation, ApirunUtility p_script, String p_cloudAccessId, String p_password,
                                String p_container, String p_documentStore, String p_endPoint,
                                                int p_cloudStorageLocationId, String p_relativePath) throws InternalException
  {
    if (p_script == null)
      throw new InternalException("ScriptUtility can not be null.");

    // The constructor is public, so these per-action checks also hold for callers other than main;
    // for example ASSIGN with document store "ds1" and location ID 0 throws.
    switch (p_operation)
    {
    case OP_ASSIGN:
      if (StringUtils.isBlank(p_documentStore))
        throw new InternalException("Document store ID mustn't be empty.");
      if (p_cloudStorageLocationId == 0)
        throw new InternalException("Cloud storage location ID mustn't be empty.");
      break;
    case OP_CREATE:
      validateCreateAndModifyParams(p_cloudAccessId, p_password, p_container, p_endPoint);
      break;
    case OP_MODIFY:
      if (p_cloudStorageLocationId == 0)
        throw new InternalException("Cloud storage location ID mustn't be empty.");
      validateCreateAndModifyParams(p_cloudAccessId, p_password, p_container, p_endPoint);
      break;
    case OP_LIST:
      break;
    default:
      throw new InternalException("CreateCloudStorage:121 \"" + p_operation + "\" is not a valid value for action.");
    }
    // Fields are assigned only after validation passes, so an existing instance always holds
    // values its operation accepts.
    m_operation = p_operation;
    m_cloudAccessId = p_cloudAccessId;
    m_password = p_password;
    m_container = p_container;
    m_documentStore = p_documentStore;
    m_script = p_script;
    m_cloudStorageLocationId = p_cloudStorageLocationId;
    m_endPoint = p_endPoint;
    m_relativePath = p_relativePath;
  }

  /**
   * Main piece of code
   * Manage cloud storage locations
   */
  public void proceed() throws BridelinException
  {
    // The server is started first, before the admin Context is obtained and any location or
    // document store is read.
    getScript().runServer();
    Context l_context = null;
    CloudStorageLocation l_location = null;
    // All actions share one Context; the finally block always calls rollbackContext, which for
    // CREATE, MODIFY and ASSIGN runs after commitContext and undoes only work left uncommitted
    // when an exception is thrown earlier.
    try
    {
      l_context = AdminUtil.getContextForAdmin("CreateCloudStorage:158");
      switch (getOperation())
      {
      case OP_ASSIGN:
        // The document store is looked up before the location, so when both IDs are wrong only the
        // missing document store is reported.
        DocumentStore l_docStore = DocumentStore.findDocumentStore(getDocumentStore(), l_context);
        if (l_docStore == null)
          throw new InternalException("Document store with ID \"" + getDocumentStore() + "\" was not found.");
        l_location = CloudStorageLocation.find(getCloudStorageLocationId());
        if (l_location != null)
        {
          // Assignment and commit happen only when both lookups succeeded; otherwise an
          // InternalException leaves the Context uncommitted.
          l_docStore.setStorageLocations(l_context, l_location, null);
          getScript().log("The cloud storage location with ID \"" + getCloudStorageLocationId() + "\" was successfully assigned to document store with ID \"" + getDocumentStore() + "\". Newly created BLOBs in that docstore will be stored on that cloud location." + "\n");
          l_context.commitContext();
        }
        else
          throw new InternalException("Cloud storage location with ID \"" + getCloudStorageLocationId() + "\" was not found.");
        break;
      case OP_CREATE:
        // The part size is fixed, not a command-line option, and getId returns the cloud access
        // ID, not a location ID.
        AwsCloudStorageConfig l_params
        = CloudStorageLocation.createAwsCloudStorageConfig(
                     PART_SIZE_DEFAULT_VALUE,
                     getId(),
                     getPassword(),
                     getContainer(),
                     getEndPoint(),
                     getRelativePath());
        l_location = CloudStorageLocation.create(l_params, l_context);
        // Committed before logging so the ID reported is that of the stored location.
        l_context.commitContext();
        getScript().log("A new cloud storage location with ID " + l_location.getId() + " was created.\n");
        break;
      case OP_MODIFY:
        // The config is built from the command line alone: an omitted relative path stays null and
        // an omitted endpoint is the default, not the location's current values.
        AwsCloudStorageConfig l_newConfig
          = CloudStorageLocation.createAwsCloudStorageConfig
            (
                PART_SIZE_DEFAULT_VALUE,
                getId(),
                getPassword(),
                getContainer(),
                getEndPoint(),
                getRelativePath());

        // The lookup comes after building the config but before modify, so a missing ID throws
        // before anything is written.
        CloudStorageLocation l_locationToModify = CloudStorageLocation.find(getCloudStorageLocationId());
        if (l_locationToModify == null)
          throw new InternalException("Cloud storage location with ID \"" + getCloudStorageLocationId() + "\" was not found.");
        l_locationToModify.modify(l_newConfig, l_context);
        l_context.commitContext();
        getScript().log("Parameters of cloud storage location with ID " + l_locationToModify.getId() + " were updated." + "\n");
        break;
      case OP_LIST:
        // No commit on this path; the listing only reads, and the finally block rolls the Context
        // back.
        printCloudStorageLocationParameters(CloudStorageLocation.getAllCloudStorageLocations(l_context), l_context);
      }
    }
    finally
    {
      if (l_context != null)
        l_context.rollbackContext();
    }
  }

  /**
   * validates parameters for creating or modifying a cloud storage location
   */
  private void validateCreateAndModifyParams(String p_cloudAccessId, String p_password, String p_container, String p_endPoint) throws InternalException
  {
    // Checks run in order and stop at the first failure, so only the first blank field is
    // reported; isBlank treats null, "" and whitespace-only values alike.
    if (StringUtils.isBlank(p_cloudAccessId))
      throw new InternalException("Cloud storage id mustn't be empty.");
    if  (StringUtils.isBlank(p_password))
      throw new InternalException("Password to cloud storage mustn't be empty.");
    if  (StringUtils.isBlank(p_container))
      throw new InternalException("The cloud storage container name mustn't be empty.");
    if  (StringUtils.isBlank(p_endPoint))
      throw new InternalException("The cloud storage end point mustn't be empty.");
  }


  /**
   * Prints configuration parameters of existing cloud storage locations
   * @param p_cloudStorageLocations collection of existing cloud storage locations
   * @param p_context Context to use
   */
  private void printCloudStorageLocationParameters(CloudStorageLocation[] p_cloudStorageLocations, Context p_context) throws BridelinException
  {
    // A null result and an empty array both produce the same message.
    if (p_cloudStorageLocations == null || p_cloudStorageLocations.length == 0)
      getScript().log("No cloud storage locations found.");
    else
    {
      for( CloudStorageLocation l_cloudStorageLocation : p_cloudStorageLocations)
      {
        // Each entry is printed by ID, and getCloudStorageLocationParemeters looks it up again, so
        // listing N locations makes N extra find calls.
        getScript().log("\nCloud storage location ID: " + String.valueOf(l_cloudStorageLocation.getId()));
        getScript().log("Parameters:");
        getScript().log(String.valueOf(getCloudStorageLocationParemeters(l_cloudStorageLocation.getId(), p_context)));
      }
    }
  }

  /**
   * @param p_locationId ID of thestorage location
   * @param p_context Context to use
   * @return String representation of the config
   * @throws BridelinException
   */
  private String getCloudStorageLocationParemeters(int p_locationId, Context p_context) throws BridelinException
  {
    // Stays empty when find returns null, so such an entry prints an empty parameters block
    // instead of failing.
    String l_parameters = "";
    CloudStorageLocation l_cloudStorageLocation = CloudStorageLocation.find(p_locationId);
    if (l_cloudStorageLocation != null)
    {
      // Requires every location's config to be an AwsCloudStorageConfig; any other config type
      // would raise ClassCastException here.
      AwsCloudStorageConfig l_awsCloudStorageConfig = (AwsCloudStorageConfig)l_cloudStorageLocation.getCopyOfConfig();
      // the secret key is masked so it does not end up in the script log
      l_parameters =
      "  Access Id = " + l_awsCloudStorageConfig.getAccessId() + "\n" +
      "  Password = " + "********" + "\n" +
      "  Container = " + l_awsCloudStorageConfig.getBucketName() + "\n" +
      "  Relative Path = " + (StringUtils.isBlank(l_awsCloudStorageConfig.getRelativePath())?"":l_awsCloudStorageConfig.getRelativePath() ) + "\n" +
      "  Endpoint = " + l_awsCloudStorageConfig.getEndpoint() + "\n" +
      "  Write Cache Size = " + l_awsCloudStorageConfig.getWriteCacheSize();

    }
    return l_parameters;
  }

  /**
   * add options to the script utility
   */
  private static void addOptions(ApirunUtility p_script) throws BridelinException
  {
    // LinkedHashMap keeps the enum's declaration order, so the action list goes to addActionOption
    // as list, create, modify, assign.
    LinkedHashMap<String, String> l_actions = new LinkedHashMap<String, String>(Operation.values().length);
    for (Operation l_operation : Operation.values())
    {
      l_actions.put(l_operation.getActionName(), l_operation.getDescription());
    }
    p_script.addActionOption(l_actions);
    // Every option is registered as OPTIONAL; which ones each action needs or forbids is enforced
    // by the rules from addRules, not here.
    p_script.addCommonOption(ApirunUtility.CommonOptions.DOCUMENT_STORE, ApirunUtility.Optionality.OPTIONAL, "Specifies id of the Document Store to be assigned to the cloud storage location (id of the document store).");
    p_script.addStringOption(OPTION_CLOUD_ACCESS_ID, "accessid", ApirunUtility.Optionality.OPTIONAL, "cloud storage access id", "cloud_access_id");
    p_script.addStringOption(OPTION_PASSWORD, "password", ApirunUtility.Optionality.OPTIONAL, "password to the cloud storage", "cloud_password");
    p_script.addStringOption(OPTION_CONTAINER,  ApirunUtility.Optionality.OPTIONAL, "the name of the cloud storage container", "cloud_container");
    p_script.addIntegerOption(OPTION_CLOUD_STORAGE_ID, "cloudlocid", ApirunUtility.Optionality.OPTIONAL, "Specifies the cloud storage location id to be assigned to the document store", "cloud_location_id");
    p_script.addStringOption(OPTION_END_POINT, "endpoint", ApirunUtility.Optionality.OPTIONAL, "end point of cloud ctorage. If not specified then the default value("+ CLOUD_DEFAULT_END_POINT +") will be used.", "end_point");
    p_script.addStringOption(OPTION_RELATIVE_PATH, "relativepath", ApirunUtility.Optionality.OPTIONAL, "The relative path inside the cloud container to store the blobs. The path can be composed only from alfanumeric characters, \"_\" and \"/\" as a directory separator (example: level_1_folder/level_2_folder)  The path mustn't start and end with \"/\" character. The parameter is optional. In case you don't specify the value blobs will be stored directly into the container root.", "relative_path");
  }

  /**
   * add rules to the script utility
   */
  private static void addRules(ApirunUtility p_script) throws BridelinException
  {
    // The rules name options by short name, so the common options' short names are fetched to sit
    // beside the OPTION_ constants.
    String l_action = ApirunUtility.getCommmonOptionShortName(ApirunUtility.CommonOptions.ACTION);
    String l_documentStore = ApirunUtility.getCommmonOptionShortName(ApirunUtility.CommonOptions.DOCUMENT_STORE);

    //Action
    for (Operation l_operation : Operation.values())
    {
      // Every action value gets an always-allow rule from this loop; the per-action REQUIRES,
      // ALLOWS and DENIES rules below then decide which other options go with it.
      ScriptArgumentPattern l_actionWithValue = ScriptArgumentPattern.forOption(l_action, l_operation.getActionName());
      p_script.addAlwaysAllowRule(l_actionWithValue);
    }

    //ACTION_ASSIGN
    //ASSIGN: Requires cloud storage location id and document store
    p_script.addRule(ScriptArgumentPattern.forOption(l_action, Operation.OP_ASSIGN.getActionName()),
                                         ApirunUtility.Rules.REQUIRES, ScriptArgumentPattern.forOption(OPTION_CLOUD_STORAGE_ID), ScriptArgumentPattern.forOption(l_documentStore));
    //ASSIGN: Denies parameters for creating/modifying cloud storage.
    p_script.addRule(ScriptArgumentPattern.forOption(l_action, Operation.OP_ASSIGN.getActionName()),
                                         ApirunUtility.Rules.DENIES, ScriptArgumentPattern.forOptions(OPTION_CLOUD_ACCESS_ID, OPTION_PASSWORD, OPTION_CONTAINER, OPTION_END_POINT, OPTION_RELATIVE_PATH) );

    //ACTION_CREATE
    //CREATE: Requires OPTION_CLOUD_ACCESS_ID, OPTION_PASSWORD, OPTION_CONTAINER
    p_script.addRule(ScriptArgumentPattern.forOption(l_action, Operation.OP_CREATE.getActionName()),
                                         ApirunUtility.Rules.REQUIRES, ScriptArgumentPattern.forOptions(OPTION_CLOUD_ACCESS_ID, OPTION_PASSWORD, OPTION_CONTAINER));
    //CREATE: Allows OPTION_END_POINT and OPTION_RELATIVE_PATH. Have in mind that if OPTION_END_POINT is not specified then the default value will be assigned to it.
    p_script.addRule(ScriptArgumentPattern.forOption(l_action, Operation.OP_CREATE.getActionName()),
                                         ApirunUtility.Rules.ALLOWS, ScriptArgumentPattern.forOptions(OPTION_END_POINT, OPTION_RELATIVE_PATH));
    //CREATE: Denies parameters for assigning the cloud storage location to the document store.
    p_script.addRule(ScriptArgumentPattern.forOption(l_action, Operation.OP_CREATE.getActionName()),
                                         ApirunUtility.Rules.DENIES, ScriptArgumentPattern.forOptions(OPTION_CLOUD_STORAGE_ID, l_documentStore));

    //ACTION_MODIFY
    //MODIFY: Requires OPTION_CLOUD_STORAGE_ID, OPTION_CLOUD_ACCESS_ID, OPTION_PASSWORD, OPTION_CONTAINER
    p_script.addRule(ScriptArgumentPattern.forOption(l_action, Operation.OP_MODIFY.getActionName()),
                                         ApirunUtility.Rules.REQUIRES, ScriptArgumentPattern.forOptions(OPTION_CLOUD_STORAGE_ID, OPTION_CLOUD_ACCESS_ID, OPTION_PASSWORD, OPTION_CONTAINER));
    //MODIFY: Allows OPTION_END_POINT and OPTION_RELATIVE_PATH. Have in mind that if OPTION_END_POINT is not specified then the default value will be assigned to it.
    p_script.addRule(ScriptArgumentPattern.forOption(l_action, Operation.OP_MODIFY.getActionName()),
                                         ApirunUtility.Rules.ALLOWS, ScriptArgumentPattern.forOptions(OPTION_END_POINT, OPTION_CONTAINER, OPTION_RELATIVE_PATH ));


    //ACTION_LIST
    //LIST: Denies all cloud storage parameters and document store name
    p_script.addRule(ScriptArgumentPattern.forOption(l_action, Operation.OP_LIST.getActionName()),
                                         ApirunUtility.Rules.DENIES, ScriptArgumentPattern.forOptions(OPTION_CLOUD_ACCESS_ID, OPTION_PASSWORD, OPTION_CONTAINER, OPTION_CLOUD_STORAGE_ID, l_documentStore, OPTION_END_POINT, OPTION_RELATIVE_PATH));
  }

  /**
   * @return utility usage message
   */
  private static String getUtilityUsage()
  {
    // Passed as the usage text to the ApirunUtility built in main.
    return "The utility to migrate data from External Storage to Cloud Storage";
  }

  /** Getters */
  private String getId()
  {
    // Returns the cloud access ID passed to the constructor; it is used as the access ID in the
    // AWS config, not as a location ID.
    return m_cloudAccessId;
  }

  private String getPassword()
  {
    return m_password;
  }

  private String getContainer()
  {
    return m_container;
  }

  private String getDocumentStore()
  {
    return m_documentStore;
  }

  /**
   * 0 when the option was not given; the constructor has already rejected 0 for ASSIGN and MODIFY.
   */
  private int getCloudStorageLocationId()
  {
    return m_cloudStorageLocationId;
  }

  /**
   * Holds the option value or the default set in main, never blank after a successful construction
   * for CREATE or MODIFY.
   */
  private String getEndPoint()
  {
    return m_endPoint;
  }

  /**
   * Null when the option was absent or blank, which stores blobs at the container root.
   */
  private String getRelativePath()
  {
    return m_relativePath;
  }

  private Operation getOperation() { return m_operation; }

  private ApirunUtility getScript() { return m_script; }

  /**
   * Instance fields are set once by the constructor and only read afterwards through the private
   * getters.
   */
  private Operation m_operation = null;
  private ApirunUtility m_script;
  private String m_cloudAccessId = null;
  private String m_password = null;
  private String m_container = null;
  private String m_documentStore = null;
  /**
   * 0 means no location ID was given.
   */
  private int  m_cloudStorageLocationId = 0;
  /**
   * Short option names, each used to register the option, read its value and build the rules, so
   * changing one string updates all three uses.
   */
  private static final String OPTION_CLOUD_ACCESS_ID = "aid";
  private static final String OPTION_PASSWORD = "p";
  private static final String OPTION_CONTAINER = "c";
  private static final String OPTION_CLOUD_STORAGE_ID = "cli";
  private static final String CLOUD_DEFAULT_END_POINT = "https://s3.amazonaws.com";
  /**
   * 10485760 = 10 × 1024 × 1024, passed as the first argument to createAwsCloudStorageConfig for
   * both CREATE and MODIFY.
   */
  private static final long PART_SIZE_DEFAULT_VALUE = 10485760L; //10 mb
  private static final String OPTION_END_POINT = "e";
  private static final String OPTION_RELATIVE_PATH = "d";
  private String m_endPoint = null;
  private String m_relativePath = null;


    /**
     * Registers the version control ID of this class
     */
    static
    {
        // Runs once when the class is initialized, before main executes.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/cloudStorage/ManageCloudStorage.java#5 $");
    }

}
