package com.bridelin.storageServer.admin;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.admin.api.BandwidthAdministrator;
import com.bridelin.storageServer.api.CreateDirectoryData;
import com.bridelin.storageServer.api.CreateTopLevelDirectoryData;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemTopLevelDirectory;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.InvalidEntryNameException;
import com.bridelin.storageServer.api.NoSuchParentDirectoryException;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;
import com.bridelin.storageServer.properties.api.PropertyInfos;

/**
* The process( ) method is used by the Bridelin File System Interface admin task to either
* add, modify, move, or delete a directory, based on the data passed into the constructor.
**/

public class DirectoryActionHandler extends ActionHandler
{

  /**
  * Default constructor - creates an object that is used to handle a generic directory addition, change,
  * move, or deletion.
  **/

  public DirectoryActionHandler()
  {
    super();
  }

  /**
  * Alternate constructor - used to create objects to perform directory actions.  If a null String object is
  * passed into this constructor for a particular data element, that value will be ignored and defaulted.
  *
  * @param p_action specifies whether this is an add, modify, move, or delete operation.
  * @param p_fullPathName determines the full entry name of the directory being processed.
  * @param p_virtualServerName determines the virtual server in which the directory is located.
  * @param p_ownerUserID specifies the userid portion of the new owner for the directory.
  * @param p_ownerLocation specifies the location portion of the new owner for the directory.
  * @param p_trashPath specifies the full entry name of the new trashcan directory.
  * @param p_quota specifies the new storage quota (in megabytes) for the directory.
  * @param p_protectQuota sets the status of the quota protection flag.
  * @param p_bandwidthQuota specifies the new bandwidth quota (in megabytes) for the directory.
  * @param p_docStore specifies the document store for the new directory.
  * @param p_newFullPathName specifies the full name for the new location of the directory for a move operation.
  * @param p_enableLogging specifies whether logging is enabled for the directory.
  * @param p_enableVersioning specifies whether versioning is enabled for the directory.
  **/

  public DirectoryActionHandler(int p_action, String p_fullPathName, String p_virtualServerName, String p_ownerUserID,
    String p_ownerLocation, String p_trashPath, Long p_quota, Boolean p_protectQuota, Long p_bandwidthQuota,
    String p_docStore, String p_newFullPathName, Boolean p_enableLogging, Boolean p_enableVersioning)
  {
    m_action = p_action;
    m_fullPathName = p_fullPathName;
    m_virtualServerName = p_virtualServerName;
    m_ownerUserID = p_ownerUserID;
    m_ownerLocation = p_ownerLocation;
    m_trashPath = p_trashPath;
    m_quota = p_quota;
    m_protectQuota = p_protectQuota;
    m_bandwidthQuota = p_bandwidthQuota;
    m_docStore = p_docStore;
    m_newFullPathName = p_newFullPathName;
    m_enableLogging = p_enableLogging;
    m_enableVersioning = p_enableVersioning;
  }

  /**
  * The process( ) method is used to either add, modify, move, or delete a directory
  * based on the data passed into the constructor.
  *
  * @param p_context - the context under which the file system actions are performed.
  * @throws BridelinException - when an error specific to the Bridelin Enterprise Document Management product occurs.
  **/

  public void process(Context p_context) throws BridelinException
  {
    // Action codes are 1 add, 2 modify, 3 delete and 6 move. Any other value, including the 0 left
    // by the default constructor, ends in a PlugInException.
    switch(m_action)
    {
      case 1:
      {
        AddDirectory(p_context);
        break;
      }
      case 2:
      {
        ModifyDirectory(p_context);
        break;
      }
      case 3:
      {
        DeleteDirectory(p_context);
        break;
      }
      case 6:
      {
        MoveDirectory(p_context);
        break;
      }
      default:
      {
        throw new PlugInException(m_className + ":94  Invalid action " +
                                  "specified - " + getActionName() + ".");
      }
    }
  }

  /**
  * Method to validate user-specified data.
  *
  * @param p_context - the context under which the file system actions are performed.
  * @throws BridelinException - when an error specific to the Bridelin Enterprise Document Management product occurs.
  **/

  private void validate(Context p_context) throws BridelinException
  {
    // This runs first in every action. It fills m_virtualServer and m_ownerPrincipalID, which the
    // action methods read afterwards, so it must stay ahead of any lookup or create.
    if(m_fullPathName != null && m_virtualServerName != null)
    {
      m_virtualServer = VirtualServer.find(m_virtualServerName);
      if(m_virtualServer == null)
      {
        throw new PlugInException(m_className + ":72  Invalid virtual " +
                                  "server.");
      }

      // The owner is resolved only when both the user ID and the location are given. If only one
      // is given, the branch below rejects it. If neither is given, the principal ID stays null.
      if(m_ownerUserID != null && m_ownerLocation != null)
      {
        // Get the user's principal node ID from the file system.

        Principal[] l_results = PrincipalManager.searchForPrincipals(m_ownerUserID, null, m_ownerLocation,
        1, p_context).getPrincipals();

        // The lookup must yield exactly one principal. No match and several matches both fail with
        // the same "ambiguous owner" error.
        if(l_results == null || l_results.length != 1)
        {
          throw new PlugInException(m_className + ":79  Ambiguous owner " +
                                    "defined for this directory.");
        }

        m_ownerPrincipalID = l_results[0].getPrincipalID();
      }
      else if((m_ownerUserID != null && m_ownerLocation == null) ||
              (m_ownerUserID == null && m_ownerLocation != null))
      {
        throw new PlugInException(m_className + ":84  Incomplete owner " +
                                  "data specified; a directory owner must have either both the Name and Location " +
                                  "specified, or neither.");
      }

      // Validate the trashcan directory, if it is supplied.

      if(m_trashPath != null && (m_action == 1 || m_action == 2) && !"".equals(m_trashPath))
      {
        // A single trailing slash is stripped and a leading slash is added, so "trash/" becomes
        // "/trash". A bare "/" becomes empty and is rejected just below as the root.
        if(m_trashPath.length() > 0 && m_trashPath.lastIndexOf('/') == (m_trashPath.length() - 1))
        {
          m_trashPath = m_trashPath.substring(0, m_trashPath.length() - 1);
        }
        if("".equals(m_trashPath))
        {
          throw new PlugInException(m_className + ":196  Trash folder " +
                                    "can't be set to root directory.");
        }
        if(m_trashPath.charAt(0) != '/')
        {
          m_trashPath = '/' + m_trashPath;
        }

        // Make sure the trashcan directory is valid.

        String l_trashCanParent = FileSystemUtil.getParentFullName(m_trashPath);
        // The parent lookup is skipped when the trash folder sits directly under the directory
        // being processed. For an add, that directory does not exist yet, so the lookup could not
        // succeed. The entry name check is skipped in that case too.
        if(!l_trashCanParent.equals(m_fullPathName))
        {
          FileSystemEntry l_parentTrash = FileSystem.findEntry(m_virtualServer, l_trashCanParent, false, p_context);
          if(l_parentTrash == null || !(l_parentTrash instanceof FileSystemDirectory))
          {
            throw new NoSuchParentDirectoryException(l_trashCanParent, p_context);
          }
          String[] l_dirEntries = FileSystemUtil.parseName(m_trashPath);
          if(!FileSystemUtil.isValidEntryName(l_dirEntries[l_dirEntries.length - 1]))
          {
            throw new InvalidEntryNameException(l_dirEntries[l_dirEntries.length - 1], p_context);
          }
        }
      }

      // Validate the bandwidth quota.

      if(m_bandwidthQuota != null && (m_bandwidthQuota < 0) && (m_bandwidthQuota != -1L) && (m_bandwidthQuota != -2L))
      {
        throw new PlugInException(m_className + ":226  Bandwidth " +
                "quota must be a non-negative integer, -1 (unlimited bandwidth) or -2 (no bandwidth limit).  The specified " +
                "value of " + m_bandwidthQuota.longValue() + " is invalid.");
      }
    }
    else
    {
      throw new PlugInException(m_className + ":57  Directory name " +
                                "and virtual server must be specified for all actions.");
    }
  }

  /**
  * Method that is invoked to create a new directory, either a top-level directory
  * or a subdirectory.
  *
  * @param p_context - the context under which the file system actions are performed.
  * @throws BridelinException - when an error specific to the Bridelin Enterprise Document Management product occurs.
  **/

  private void AddDirectory(Context p_context) throws BridelinException
  {
    validate(p_context);

    // A missing document store falls back to the configured store for new users. This only matters
    // for top-level directories, because subdirectories never pass a store.
    if(m_docStore == null)
    {
      m_docStore = Parameters.getNewUserDocumentStore();
    }

    boolean l_ownerSet = true;
    // Without an owner, the create calls receive the placeholder principal "NO_USER@PUBLIC".
    // l_ownerSet records that no real owner was given, so setOwner is skipped later for
    // subdirectories.
    if(m_ownerPrincipalID == null)
    {
      m_ownerPrincipalID = "NO_USER@PUBLIC";
      l_ownerSet = false;
    }

    // The quota is checked here rather than in validate, so an add rejects a negative quota before
    // anything is created.
    if(m_quota != null && m_quota < 0)
    {
      throw new PlugInException(m_className + ":151  Quota must be a non-negative " +
                                "integer.  The specified value of " + m_quota.longValue() + " is invalid.");
    }

    String[] dirs = FileSystemUtil.parseName(m_fullPathName);
    // A single path segment means a top-level directory. Deeper paths go through the subdirectory
    // branch with a separate parent name and base name.
    if(dirs.length == 1)
    {
      CreateTopLevelDirectoryData l_createTLDirData = new CreateTopLevelDirectoryData(m_virtualServer, m_fullPathName,
      m_docStore, m_ownerPrincipalID);
      if(m_quota != null)
      {
        // Quota arrives in megabytes and is stored in bytes, so 10 becomes 10 * 1024 * 1024 =
        // 10485760. A very large value overflows the long without any check.
        l_createTLDirData.setQuota(m_quota.longValue() * 1024 * 1024);
      }
      if(m_bandwidthQuota != null)
      {
        // The sentinels -1 and -2 are passed through unchanged and are never scaled. Only
        // non-negative values are multiplied up to bytes, so 5 becomes 5242880.
        if(m_bandwidthQuota == -1L)
        {
          l_createTLDirData.setBandwidthQuota(-1);
        }
        else if(m_bandwidthQuota == -2L)
        {
          l_createTLDirData.setBandwidthQuota(-2L);
        }
        else if(m_bandwidthQuota < 0)
        {
          throw new PlugInException(m_className + ":276  Bandwidth " +
                  "quota must be a non-negative integer, -1 (unlimited bandwidth) or -2 (no bandwidth limit).  The specified " +
                  "value of " + m_bandwidthQuota.longValue() + " is invalid.");
        }
        else
        {
          l_createTLDirData.setBandwidthQuota(m_bandwidthQuota.longValue() * 1024 * 1024);
        }
      }
      if(m_trashPath != null)
      {
        l_createTLDirData.setTrashcan(m_trashPath);
      }
      if(m_protectQuota != null)
      {
        l_createTLDirData.setQuotaProtectedFlag(m_protectQuota.booleanValue());
      }
      // UnicodeNorm.FAIL is passed here, as in the subdirectory and move calls.
      FileSystemTopLevelDirectory l_tld = FileSystem.createTopLevelDirectoryWithNorm(l_createTLDirData, FileSystem.UnicodeNorm.FAIL, p_context);
      // Logging and versioning are properties of the directory, so the directory view of the new
      // top-level entry is needed to set them.
      FileSystemDirectory l_newdir = l_tld.getFileSystemDirectory(true, p_context);
      if(m_enableLogging != null)
      {
        setLoggingEnabled(m_enableLogging.booleanValue(), l_newdir, p_context);
      }
      if(m_enableVersioning != null)
      {
        setVersioningEnabled(m_enableVersioning.booleanValue(), l_newdir, p_context);
      }
    }
    else
    {
      // An empty first segment marks the path as invalid.
      if(dirs[0].equals(""))
      {
        throw new PlugInException(m_className + ":193  Invalid " +
                                  "directory path specified.");
      }

      //Get the parent directory name from the dirs[]
      int l_level = dirs.length;
      String l_parentEntryName = "";
      // This rebuilds the parent from every segment but the last, so "/a/b/c" gives "/a/b". Each
      // segment gets a leading slash.
      for(int i = 0; i < l_level-1; i++)
      {
        l_parentEntryName = l_parentEntryName + "/" + dirs[i];
      }
      String p_dirName =  FileSystemUtil.getBaseName(m_fullPathName );

      CreateDirectoryData l_createDirData = new CreateDirectoryData(m_virtualServer, l_parentEntryName, p_dirName, m_ownerPrincipalID);
      if(m_quota != null)
      {
        l_createDirData.setQuota(m_quota.longValue() * 1024 * 1024);
      }
      if(m_protectQuota != null)
      {
        l_createDirData.setQuotaProtectedFlag(m_protectQuota.booleanValue());
      }
      if(m_trashPath != null)
      {
        l_createDirData.setTrashcan(m_trashPath);
      }
      if(m_bandwidthQuota != null)
      {
        if(m_bandwidthQuota == -1L)
        {
          l_createDirData.setBandwidthQuota(-1);
        }
        else if(m_bandwidthQuota == -2L)
        {
          l_createDirData.setBandwidthQuota(-2L);
        }
        else if(m_bandwidthQuota < 0)
        {
          throw new PlugInException(m_className + ":341  Bandwidth " +
                  "quota must be a non-negative integer, -1 (unlimited bandwidth) or -2 (no bandwidth limit).  The specified " +
                  "value of " + m_bandwidthQuota.longValue() + " is invalid.");
        }
        else
        {
          l_createDirData.setBandwidthQuota(m_bandwidthQuota.longValue() * 1024 * 1024);
        }
      }

      FileSystemDirectory l_newdir = FileSystem.createDirectoryWithNorm(l_createDirData, FileSystem.UnicodeNorm.FAIL,
                                                                        p_context);
      // For subdirectories the owner is set again after creation, but only when a real owner was
      // resolved. A directory without a given owner keeps whatever owner the create call applied.
      if(l_ownerSet)
      {
        l_newdir.setOwner(m_ownerPrincipalID);
      }
      if(m_enableLogging != null)
      {
        setLoggingEnabled(m_enableLogging.booleanValue(), l_newdir, p_context);
      }
      if(m_enableVersioning != null)
      {
        setVersioningEnabled(m_enableVersioning.booleanValue(), l_newdir, p_context);
      }

    }

  }

  /**
  * Method that is invoked to change the settings of an existing directory.
  *
  * @param p_context - the context under which the file system actions are performed.
  * @throws BridelinException - when an error specific to the Bridelin Enterprise Document Management product occurs.
  **/

  private void ModifyDirectory(Context p_context) throws BridelinException
  {
    validate(p_context);

    // A null result means the directory was not found. The cast assumes that any entry at this
    // path is a directory.
    FileSystemDirectory l_directory =
      (FileSystemDirectory) FileSystem.findEntry(m_virtualServer, m_fullPathName, true, p_context);

    if(l_directory == null)
    {
      throw new PlugInException(m_className + ":286  Specified " +
                                "directory does not exist.");
    }

    // In a modify, a null field means "leave this setting unchanged". Each block below applies
    // only the settings that were supplied.
    if(m_ownerPrincipalID != null)
    {
      l_directory.setOwner(m_ownerPrincipalID);
    }

    if(m_trashPath != null)
    {
      l_directory.changeTrashcan(m_trashPath);
    }

    if(m_quota != null)
    {
      // A negative quota is rejected only after the owner and trash changes above have already
      // been applied.
      if(m_quota < 0)
      {
        throw new PlugInException(m_className + ":304  Quota must be a " +
                                  "non-negative integer.  The specified value of " + m_quota.longValue() +
                                  " is invalid.");
      }

      // Store the quota protected state.

      boolean l_dirQuotaProtected = l_directory.isDirectoryQuotaProtected();

      // Turn quota protection off while the quota is updated.

      l_directory.changeQuotaProtectedFlag(false);

      // Megabytes to bytes.

      l_directory.setQuota(m_quota.longValue() * 1024 * 1024);

      // Set the quota protected flag back to what it used to be.
      // The quota protected flag may be reset below.

      l_directory.changeQuotaProtectedFlag(l_dirQuotaProtected);
    }

    if(m_protectQuota != null)
    {
      l_directory.changeQuotaProtectedFlag(m_protectQuota.booleanValue());
    }

    if(m_bandwidthQuota != null)
    {
      // Unlike an add, where -2 is stored as a value, a modify treats -2 as removing the bandwidth
      // quota entirely. -1 is set as the limit itself, and other values are converted from
      // megabytes to bytes.
      if(m_bandwidthQuota == -2L)
      {
        BandwidthAdministrator.removeBandwidthQuota(l_directory, p_context);
      }
      else if(m_bandwidthQuota == -1L)
      {
        BandwidthAdministrator.changeBandwidthQuotaLimit(l_directory, -1L, p_context);
      }
      else if(m_bandwidthQuota < 0)
      {
        throw new PlugInException(m_className + ":418  Bandwidth " +
                "quota must be a non-negative integer, -1 (unlimited bandwidth) or -2 (no bandwidth limit).  The specified " +
                "value of " + m_bandwidthQuota.longValue() + " is invalid.");
      }
      else
      {
        BandwidthAdministrator.changeBandwidthQuotaLimit(l_directory, m_bandwidthQuota.longValue() * 1024 * 1024,       p_context);
      }
    }

    if(m_enableLogging != null)
    {
      setLoggingEnabled(m_enableLogging.booleanValue(), l_directory, p_context);
    }
    if(m_enableVersioning != null)
    {
      setVersioningEnabled(m_enableVersioning.booleanValue(), l_directory, p_context);
    }
  }

  /**
  * Method that is invoked to delete an existing directory.
  *
  * @param p_context - the context under which the file system actions are performed.
  * @throws BridelinException - when an error specific to the Bridelin Enterprise Document Management product occurs.
  **/

  private void DeleteDirectory(Context p_context) throws BridelinException
  {
    validate(p_context);

    // First make sure that the parent directory exists.

    FileSystem.findEntry(m_virtualServer, FileSystemUtil.getParentFullName(m_fullPathName), true, p_context);

    FileSystemDirectory l_directory =
      (FileSystemDirectory) FileSystem.findEntry(m_virtualServer, m_fullPathName, true, p_context);

    // A null result is reported as an invalid directory, so deleting a missing path fails instead
    // of passing silently.
    if(l_directory != null)
    {
      l_directory.delete();
    }
    else
    {
      throw new PlugInException(m_className + ":383  Invalid directory " +
                                  "specified to be deleted.");
    }
  }

  /**
  * Method that is invoked to move an existing directory to a new location.
  *
  * @param p_context - the context under which the file system actions are performed.
  * @throws BridelinException - when an error specific to the Bridelin Enterprise Document Management product occurs.
  **/

  private void MoveDirectory(Context p_context) throws BridelinException
  {
    validate(p_context);

    if(m_newFullPathName == null)
    {
      throw new PlugInException(m_className + ":440  New " +
                  "destination name can not be null.");
    }
    // A root destination is rejected before the source lookup. The parent check below also rejects
    // "/x", so a directory can only be moved under a non-root folder.
    if(m_newFullPathName.equals("/") || m_newFullPathName.equals(""))
    {
      throw new PlugInException(m_className + ":407  Moving to root " +
              "directory not allowed.");
    }

    // Find the directory to move.

    FileSystemDirectory l_oldDir =
                (FileSystemDirectory) FileSystem.findEntry(m_virtualServer, m_fullPathName, true, p_context);

    if(l_oldDir == null)
    {
      throw new PlugInException(m_className + ":400  Specified " +
                      "directory does not exist for move.");
    }

    // The destination is split into a parent and a base name, so "/a/b" moves the directory into
    // "/a" under the name "b".
    String l_newParentFullName = FileSystemUtil.getParentFullName(m_newFullPathName);
    String l_newBaseName = FileSystemUtil.getBaseName(m_newFullPathName);

    if("".equals(l_newParentFullName) || "/".equals(l_newParentFullName))
    {
      throw new PlugInException(m_className + ":480  Moving " +
                      "to a root directory is not allowed.");
    }
    else
    {
      l_oldDir.moveWithNorm(l_newParentFullName, l_newBaseName, false, FileSystem.UnicodeNorm.FAIL);
    }
  }

  private void setVersioningEnabled(boolean p_flag, FileSystemDirectory p_directory, Context p_context)
  throws BridelinException
  {
    PropertyDefinition l_propDef = PropertyDefinitionManager.findPropertyDefinition(PropertyInfos.DEFAULT_VERSIONING.getPropertyNamespaceName(), PropertyInfos.DEFAULT_VERSIONING.getPropertyName(), p_context);
    setProperty(p_flag, l_propDef, p_directory, p_context);
  }

  private void setLoggingEnabled(boolean p_flag, FileSystemDirectory p_directory, Context p_context)
  throws BridelinException
  {
    PropertyDefinition l_propDef = PropertyDefinitionManager.findPropertyDefinition(PropertyInfos.DEFAULT_ACCESS_LOGGING.getPropertyNamespaceName(), PropertyInfos.DEFAULT_ACCESS_LOGGING.getPropertyName(), p_context);
    setProperty(p_flag, l_propDef, p_directory, p_context);
  }

  /**
   * The property is created when absent and updated when present. Either way it holds the string
   * "true" or "false".
   */
  private void setProperty(boolean p_flag, PropertyDefinition p_propDef, FileSystemDirectory p_directory, Context p_context)
  throws BridelinException
  {
    Property l_property = p_directory.getProperty(p_propDef, true, p_context);
    if(l_property == null)
    {
      p_directory.addProperty(p_propDef, p_flag ? "true" : "false", true, p_context);
    }
    else
    {
      l_property.setPropertyValue(p_flag ? "true" : "false", true, p_context);
    }
  }

  private String m_fullPathName = null;
  private String m_virtualServerName = null;
  private VirtualServer m_virtualServer = null;
  private String m_ownerUserID = null;
  private String m_ownerLocation = null;
  private String m_trashPath = null;
  private Long m_quota = null;
  private Boolean m_protectQuota = null;
  private Long m_bandwidthQuota = null;
  private String m_docStore = null;
  private String m_newFullPathName = null;
  private String m_ownerPrincipalID = null;
  private Boolean m_enableLogging = null;
  private Boolean m_enableVersioning = null;

  private static String m_className =
    "com.bridelin.storageServer.admin.DirectoryActionHandler";

  static {
 		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/DirectoryActionHandler.java#43 $");
  }
}
