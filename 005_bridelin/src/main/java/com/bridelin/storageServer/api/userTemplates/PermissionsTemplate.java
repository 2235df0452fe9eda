/*
 * Holds one principal's eight permission flags on one directory template and keeps them in step
 * with the database. Instances come from getPermissionsTemplatesForDirectoryTemplate, which reads
 * rows and maps stored internal principal numbers back to principal IDs, or from createInDB, which
 * inserts a row first. Each setter changes one field and then calls save, which rewrites every
 * flag through updateDB and reloads the NewUserTemplate cache for the context. All database work
 * goes through the PermissionsTemplateSql class that the connection looks up under m_className,
 * with principal IDs turned into internal numbers in the BRIDELIN_POOL pool.
 */
package com.bridelin.storageServer.api.userTemplates;

import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.ManagerCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;
import com.bridelin.storageServer.userTemplates.sql.PermissionsTemplateSql;

import java.util.Vector;

public class PermissionsTemplate
  {//class PermissionsTemplate

  /**
   * Directory template ID; together with the principal it picks the row that updateDB and
   * deleteFromDB address, and no setter changes it.
   */
  private int m_dirCfgID;
  /**
   * External principal ID, converted to its internal number before each database call.
   */
  private String m_principalID;
  private boolean m_read;
  private boolean m_write;
  private boolean m_delete;
  private boolean m_permission;
  /**
   * The child-inherit flags are saved alongside the direct flags and read back from columns 6 to
   * 9.
   */
  private boolean m_childInheritRead;
  private boolean m_childInheritWrite;
  private boolean m_childInheritDelete;
  private boolean m_childInheritPermission;

  public String getPrincipalID()
    {
    return m_principalID;
    }

  public boolean getRead()
    {
    return m_read;
    }

  public void setRead(boolean p_read, Context p_context)
    throws BridelinException
    {
    // The field changes before save runs, so if save throws, this object keeps the new value while
    // the database may not. Each setter writes all eight flags, so changing several flags costs
    // one update and one cache reload per call.
    m_read = p_read;
    save(p_context);
    }

  public boolean getWrite()
    {
    return m_write;
    }

  public void setWrite(boolean p_write, Context p_context)
    throws BridelinException
    {
    m_write = p_write;
    save(p_context);
    }

  public boolean getDelete()
    {
    return m_delete;
    }

  public void setDelete(boolean p_delete, Context p_context)
    throws BridelinException
    {
    m_delete = p_delete;
    save(p_context);
    }

  public boolean getPermission()
    {
    return m_permission;
    }

  public void setPermission(boolean p_permission, Context p_context)
    throws BridelinException
    {
    m_permission = p_permission;
    save(p_context);
    }

  public boolean getChildInheritRead()
    {
    return m_childInheritRead;
    }

  public void setChildInheritRead(boolean p_childInheritRead, Context p_context)
    throws BridelinException
    {
    m_childInheritRead = p_childInheritRead;
    save(p_context);
    }

  public boolean getChildInheritWrite()
    {
    return m_childInheritWrite;
    }

  public void setChildInheritWrite(boolean p_childInheritWrite, Context p_context)
    throws BridelinException
    {
    m_childInheritWrite = p_childInheritWrite;
    save(p_context);
    }

  public boolean getChildInheritDelete()
    {
    return m_childInheritDelete;
    }

  public void setChildInheritDelete(boolean p_childInheritDelete, Context p_context)
    throws BridelinException
    {
    m_childInheritDelete = p_childInheritDelete;
    save(p_context);
    }

  public boolean getChildInheritPermission()
    {
    return m_childInheritPermission;
    }

  public void setChildInheritPermission(boolean p_childInheritPermission, Context p_context)
    throws BridelinException
    {
    m_childInheritPermission = p_childInheritPermission;
    save(p_context);
    }

  //
  // Constructor.
  //

  protected PermissionsTemplate(int p_dirCfgID, String p_principalID, boolean p_read, boolean p_write, boolean p_delete, boolean p_permission, boolean p_childInheritRead, boolean p_childInheritWrite, boolean p_childInheritDelete, boolean p_childInheritPermission)
    {
    m_dirCfgID = p_dirCfgID;
    m_principalID = p_principalID;
    m_read = p_read;
    m_write = p_write;
    m_delete = p_delete;
    m_permission = p_permission;
    m_childInheritRead = p_childInheritRead;
    m_childInheritWrite = p_childInheritWrite;
    m_childInheritDelete = p_childInheritDelete;
    m_childInheritPermission = p_childInheritPermission;
    }

  //
  // Saves this object's info to the DB.
  //

  protected void save(Context p_context)
    throws StorageServerException
    {
    JDBCConnection l_dbConn = null;
    try
      {
      // The cast requires the context to be a ContextImpl; any other Context implementation fails
      // with ClassCastException before the update.
      l_dbConn = ( (ContextImpl) p_context).getBaseDBConnection();
      // Writes every flag, not just the one that changed, to the row keyed by directory template
      // ID and principal.
      updateDB(l_dbConn, m_dirCfgID, getPrincipalID(), getRead(), getWrite(), getDelete(), getPermission(), getChildInheritRead(), getChildInheritWrite(), getChildInheritDelete(), getChildInheritPermission());
      // Runs only after a successful update; a failing update goes straight to the catch and
      // leaves the cache as it was.
      NewUserTemplate.reloadLocalCache(p_context);
      }
    catch (InternalException l_ex)
      {
      // Wraps the InternalException with the context, so callers see a StorageServerException
      // instead.
      throw new StorageServerException("PermissionsTemplate:231", l_ex, p_context);
      }
    }

  //
  // Retrieves all the ACL Config infos for a specific Directory Config.
  //

  protected static PermissionsTemplate[] getPermissionsTemplatesForDirectoryTemplate(int p_dirCfgID, Context p_context)
    throws StorageServerException
    {
    PermissionsTemplate[] l_aclCfgs = null;
    // Rows go into the vector first because their count is unknown until the result set is used
    // up.
    Vector<PermissionsTemplate> l_aclCfgsVector = new Vector<PermissionsTemplate>();

    JDBCConnection l_dbConn = null;
    JDBCResultSetWrapper l_stmtRset = null;
    PermissionsTemplateSql l_aclCfgSql = null;

    try
      {
      try
        {
        l_dbConn = ( (ContextImpl) p_context).getBaseDBConnection();

        // The SQL class is resolved through the connection from m_className, so the connection
        // decides which PermissionsTemplateSql implementation runs.
        l_aclCfgSql = (PermissionsTemplateSql) l_dbConn.sqlClassLookup(m_className);

        l_stmtRset = l_aclCfgSql.getPermissionsTemplatesForDirectoryTemplate(l_dbConn, p_dirCfgID);

        PermissionsTemplate l_aclCfg = null;

        // These locals live outside the loop, so a flag whose column is null keeps the value from
        // the previous row, or false on the first row.
        String l_principalID = null;
        String l_readString = null;
        boolean l_read = false;
        String l_writeString = null;
        boolean l_write = false;
        String l_deleteString = null;
        boolean l_delete = false;
        String l_permissionString = null;
        boolean l_permission = false;
        String l_childInheritReadString = null;
        boolean l_childInheritRead = false;
        String l_childInheritWriteString = null;
        boolean l_childInheritWrite = false;
        String l_childInheritDeleteString = null;
        boolean l_childInheritDelete = false;
        String l_childInheritPermissionString = null;
        boolean l_childInheritPermission = false;

		ContextConfigData l_appModule = p_context.getContextConfigData();
        // The principal implementation ID comes from the context's config data and is needed to
        // turn stored numbers back into principal IDs.
        int l_principalImplID = ManagerCache.getPrincipalImplID(l_appModule);

        // Columns: 1 is the internal principal number, 2 to 5 are read, write, delete and
        // permission, 6 to 9 the matching child-inherit flags.
        while (l_stmtRset.next())
          {
          // Maps the internal number in column 1 to the principal ID, the reverse of the lookup
          // used when writing.
          l_principalID = PrincipalIDCache.getPrincipalID("BRIDELIN_POOL", l_stmtRset.getInt(1), l_principalImplID, l_dbConn).getPrincipalID();

          l_readString = l_stmtRset.getString(2);

          if( l_readString != null )
            {
            // Only the exact string "Y" gives true; "y" or "N", for example, give false.
            if (l_readString.equals("Y"))
              {
              l_read = true;
              }
            else
              {
              l_read = false;
              }
            }

          l_writeString = l_stmtRset.getString(3);
          if( l_writeString != null )
            {
            if (l_writeString.equals("Y"))
              {
              l_write = true;
              }
            else
              {
              l_write = false;
              }
            }

          l_deleteString = l_stmtRset.getString(4);
          if( l_deleteString != null )
            {
            if (l_deleteString.equals("Y"))
              {
              l_delete = true;
              }
            else
              {
              l_delete = false;
              }
            }

          l_permissionString = l_stmtRset.getString(5);
          if( l_permissionString != null )
            {
            if (l_permissionString.equals("Y"))
              {
              l_permission = true;
              }
            else
              {
              l_permission = false;
              }
            }

          l_childInheritReadString = l_stmtRset.getString(6);
          if( l_childInheritReadString != null )
            {
            if (l_childInheritReadString.equals("Y"))
              {
              l_childInheritRead = true;
              }
            else
              {
              l_childInheritRead = false;
              }
            }

          l_childInheritWriteString = l_stmtRset.getString(7);
          if( l_childInheritWriteString != null )
            {
            if (l_childInheritWriteString.equals("Y"))
              {
              l_childInheritWrite = true;
              }
            else
              {
              l_childInheritWrite = false;
              }
            }

          l_childInheritDeleteString = l_stmtRset.getString(8);
          if( l_childInheritDeleteString != null )
            {
            if (l_childInheritDeleteString.equals("Y"))
              {
              l_childInheritDelete = true;
              }
            else
              {
              l_childInheritDelete = false;
              }
            }

          l_childInheritPermissionString = l_stmtRset.getString(9);
          if( l_childInheritPermissionString != null )
            {
            if (l_childInheritPermissionString.equals("Y"))
              {
              l_childInheritPermission = true;
              }
            else
              {
              l_childInheritPermission = false;
              }
            }

          // Each row becomes one object for the directory template ID passed in.
          l_aclCfg = new PermissionsTemplate(p_dirCfgID, l_principalID, l_read, l_write, l_delete, l_permission, l_childInheritRead, l_childInheritWrite, l_childInheritDelete, l_childInheritPermission);
          l_aclCfgsVector.add(l_aclCfg);
          }

        }
      finally
        {
        // Closes the result set even when a lookup fails; the null check covers a failure before
        // the query returned.
        if (l_stmtRset != null)
          {
          l_stmtRset.close();
          }
        }
      }
    catch (InternalException l_ie)
      {
      throw new StorageServerException("PermissionsTemplate:357  Database error getting info", l_ie, p_context);
      }

    // With no rows this yields an empty array, not null.
    int l_vectorSize = l_aclCfgsVector.size();

    l_aclCfgs = new PermissionsTemplate[l_vectorSize];
    l_aclCfgs = l_aclCfgsVector.toArray(l_aclCfgs);

    return l_aclCfgs;
    }

  //
  // Creates a permissions template in the DB.
  //

  protected static PermissionsTemplate createInDB(JDBCConnection p_dbConn, int p_dirCfgID, String p_principalID, boolean p_read, boolean p_write, boolean p_delete, boolean p_permission, boolean p_childInheritRead, boolean p_childInheritWrite, boolean p_childInheritDelete, boolean p_childInheritPermission)
    throws InternalException
    {
    // Uses the caller's connection; unlike save, this does not reload the NewUserTemplate cache.
    PermissionsTemplateSql l_aclCfgSql = (PermissionsTemplateSql) p_dbConn.sqlClassLookup(m_className);
    int l_principal = PrincipalIDCache.getInternalPrincipalIDNoPrincipal("BRIDELIN_POOL", p_principalID, p_dbConn);
    l_aclCfgSql.create(p_dbConn, p_dirCfgID, l_principal, p_read, p_write, p_delete, p_permission, p_childInheritRead, p_childInheritWrite, p_childInheritDelete, p_childInheritPermission);
    // The object is built from the arguments rather than read back, so it mirrors exactly what was
    // passed to create.
    PermissionsTemplate l_aclCfg = new PermissionsTemplate(p_dirCfgID, p_principalID, p_read, p_write, p_delete, p_permission, p_childInheritRead, p_childInheritWrite, p_childInheritDelete, p_childInheritPermission);
    return l_aclCfg;
    }

  //
  // The delete from the DB.
  //

  protected static void deleteFromDB(JDBCConnection p_dbConn, PermissionsTemplate p_aclCfg)
    throws InternalException
    {
    PermissionsTemplateSql l_aclCfgSql = (PermissionsTemplateSql) p_dbConn.sqlClassLookup(m_className);
    int l_principal = PrincipalIDCache.getInternalPrincipalIDNoPrincipal("BRIDELIN_POOL", p_aclCfg.getPrincipalID(), p_dbConn);
    // The row is chosen by the template's directory ID and the principal's internal number; the
    // flags play no part.
    l_aclCfgSql.delete(p_dbConn, p_aclCfg.m_dirCfgID, l_principal);
    // Reloads through NewUserTemplate.reload, which takes no context, unlike the reloadLocalCache
    // call in save.
    NewUserTemplate.reload();
    }

  //
  // The actual update to the DB.
  //

  private static void updateDB(JDBCConnection p_dbConn, int p_dirCfgID, String p_principalID, boolean p_read, boolean p_write, boolean p_delete, boolean p_permission, boolean p_childInheritRead, boolean p_childInheritWrite, boolean p_childInheritDelete, boolean p_childInheritPermission)
    throws InternalException
    {
    PermissionsTemplateSql l_aclCfgSql = (PermissionsTemplateSql) p_dbConn.sqlClassLookup(m_className);
    // The same principal-to-internal-number mapping that createInDB and deleteFromDB use.
    int l_principal = PrincipalIDCache.getInternalPrincipalIDNoPrincipal("BRIDELIN_POOL", p_principalID, p_dbConn);
    l_aclCfgSql.update(p_dbConn, p_dirCfgID, l_principal, p_read, p_write, p_delete, p_permission, p_childInheritRead, p_childInheritWrite, p_childInheritDelete, p_childInheritPermission);
    }

  /**
   * Key handed to sqlClassLookup to find this class's SQL implementation.
   */
  private static String m_className = "com.bridelin.storageServer.api.userTemplates.PermissionsTemplate";
  
  static
  {
  // Registers this class's version string with ClassVersionCache when the class loads.
  ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/userTemplates/PermissionsTemplate.java#31 $");
  }

  } //class PermissionsTemplate
