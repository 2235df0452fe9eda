package com.bridelin.storageServer.permissions;

import com.bridelin.common.ArrayUtil;
import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.ManagerCache;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.api.CantDeleteWhileInUseException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;
import com.bridelin.storageServer.permissions.api.AccessControlTemplate;
import com.bridelin.storageServer.permissions.api.AccessControlTemplateEntry;
import com.bridelin.storageServer.permissions.api.DuplicateAccessControlTemplateException;
import com.bridelin.storageServer.permissions.sql.AccessControlTemplateSql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * public class to do some db work for
 * AccessControlTemplate object. This is also the
 * data object that is returned as an AccessControlTemplate.
 */

public class AccessControlTemplateImpl implements AccessControlTemplate
{

  /**
   *  Creates a new AccessControlTemplate with given name and virtual server,
   *  or throws a DuplicateAccessControlTemplateException if a AccessControlTemplate with that
   *  name and virtual server already exist
   */
  public static AccessControlTemplateImpl create(String p_templateName, VirtualServer p_virtualServer, String p_description, Context p_context) throws DuplicateAccessControlTemplateException, StorageServerException, InternalException
  {
    // The ID is taken from the sequence before the insert, so a failed insert still uses up a
    // sequence value.
    int l_templateID = SequenceGenerator.getNextval("xy_acl_templates");

    JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
    AccessControlTemplateSql l_actSql = (AccessControlTemplateSql) l_dbcon.sqlClassLookup(m_className);

    int l_result = l_actSql.create(l_dbcon, l_templateID, p_templateName, p_description, p_virtualServer.getID());
    // Any row count other than 1 is reported as a duplicate name, whatever the actual cause.
    if(l_result != 1)
    {
      throw new DuplicateAccessControlTemplateException("AccessControlTemplate:63 Can not create AccessControlTemplate, one by that name already exists.", p_context);
    }

    // A new template starts with an empty entries array, never null, so the entry methods can use
    // its length.
    return new AccessControlTemplateImpl(p_templateName, p_virtualServer, p_description,
l_templateID, new AccessControlTemplateEntryImpl[0]);
  }

  /**
   *  For the AccessControlTemplate that has the given ID, a AccessControlTemplate
   *  data object is returned.  If on is not found, the method returns null
   */
  public static AccessControlTemplateImpl findByID(int p_templateID, Context p_context) throws StorageServerException, InternalException
  {
    JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
    AccessControlTemplateSql l_actSql = (AccessControlTemplateSql) l_dbcon.sqlClassLookup(m_className);

    JDBCResultSetWrapper l_jdbcRset = null;
    AccessControlTemplateImpl l_template = null;

    try
    {
      ContextConfigData l_config = p_context.getContextConfigData();
      l_jdbcRset = l_actSql.find(l_dbcon, p_templateID, true);

      l_template = internalFindWithEntries(l_dbcon, l_jdbcRset, l_config);

      // A null here means the entry-joined query returned no rows, which covers both a missing
      // template and a template with no entries, so a second query without entries tells the two
      // apart.
      if(l_template == null)
      {
        // The first result set is closed before the variable is reassigned, because the finally
        // block only closes the last one.
        l_jdbcRset.close();
        l_jdbcRset = l_actSql.find(l_dbcon, p_templateID, false);

        if(l_jdbcRset.next())
        {
          l_template = new AccessControlTemplateImpl(
              l_jdbcRset.getString(2),
              VirtualServerImpl.find(l_jdbcRset.getInt(4)),
              l_jdbcRset.getString(3),
              l_jdbcRset.getInt(1),
              new AccessControlTemplateEntryImpl[0]
          );
        }
      }
    }
    finally
    {
      if(l_jdbcRset != null)
      {
        l_jdbcRset.close();
      }
    }

    return l_template;
  }

  /**
   *  For the given AccesControlTemplate name and virtual server, a AccessControlTemplate
   *  data object is returned.  If on is not found, the method returns null
   */
  public static AccessControlTemplateImpl findByName(String p_name, VirtualServer p_virtualServer, Context p_context) throws StorageServerException, InternalException
  {
    JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
    AccessControlTemplateSql l_actSql = (AccessControlTemplateSql) l_dbcon.sqlClassLookup(m_className);

    JDBCResultSetWrapper l_jdbcRset = null;
    AccessControlTemplateImpl l_template = null;
    try
    {
      ContextConfigData l_config = p_context.getContextConfigData();
      l_jdbcRset = l_actSql.find(l_dbcon, p_name, p_virtualServer.getID(), true);

      l_template = internalFindWithEntries(l_dbcon, l_jdbcRset, l_config);
      if(l_template == null)
      {
        l_jdbcRset.close();
        l_jdbcRset = l_actSql.find(l_dbcon, p_name, p_virtualServer.getID(), false);

        if(l_jdbcRset.next())
        {
          l_template = new AccessControlTemplateImpl(
              l_jdbcRset.getString(2),
              VirtualServerImpl.find(l_jdbcRset.getInt(4)),
              l_jdbcRset.getString(3),
              l_jdbcRset.getInt(1),
              new AccessControlTemplateEntryImpl[0]
          );
        }
      }
    }
    finally
    {
      if(l_jdbcRset != null)
      {
        l_jdbcRset.close();
      }
    }
    return l_template;
  }

  /**
   *  Finds and returns all of the accessControlTemplates
   */
  public static AccessControlTemplate[] getAll(VirtualServer p_virtualServer, Context p_context) throws StorageServerException, InternalException
  {
    JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
    AccessControlTemplateSql l_actSql = (AccessControlTemplateSql) l_dbcon.sqlClassLookup(m_className);

    JDBCResultSetWrapper l_jdbcRset = null;
    AccessControlTemplateImpl[] l_templates = null;

    try
    {
      ContextConfigData l_config = p_context.getContextConfigData();
      Vector l_actVector = new Vector();
      l_jdbcRset = l_actSql.getAll(l_dbcon, p_virtualServer.getID());

      while(l_jdbcRset.next())
      {
        AccessControlTemplateImpl l_act = new AccessControlTemplateImpl(
            l_jdbcRset.getString(2),
            p_virtualServer,
            l_jdbcRset.getString(3),
            l_jdbcRset.getInt(1),
            null);
        //Load the entries for this act into memory
        l_act.loadEntries(l_dbcon, l_config);
        l_actVector.add(l_act);
      }
      l_templates = new AccessControlTemplateImpl[l_actVector.size()];
      l_templates = (AccessControlTemplateImpl[])l_actVector.toArray(l_templates);
    }
    finally
    {
      if(l_jdbcRset != null)
      {
        l_jdbcRset.close();
      }
    }

    return l_templates;
  }






  /**
   *  Deletes the specified accessControlTemplate
   */
  public static void delete(AccessControlTemplateImpl p_toDelete, Context p_context) throws BridelinException
  {

    //If the template is used, bomb out
    if(p_toDelete.isUsed(p_context))
    {
      throw new CantDeleteWhileInUseException("AccessControlTemplateImpl:151 Attempt to delete failed because template is in use.", p_context);
    }

    JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
    AccessControlTemplateSql l_actSql = (AccessControlTemplateSql) l_dbcon.sqlClassLookup(m_className);

    l_actSql.delete(l_dbcon, p_toDelete.m_templateID);
  }

  /**
   *  Returns the name of the AccessControlTemplate associated with this AccessControlTemplate
   */
  public String getName()
  {
    return m_name;
  }

  /**
   *  Returns the virtualServer object associated with this AccessControlTemplate
   */
  public VirtualServer getVirtualServer()
  {
    return m_virtualServer;
  }

  /**
   *  Returns the description associated with this AccessControlTemplate
   */
  public String getDescription()
  {
    return m_description;
  }


  /**
   * Returns the ID of this AccessControlTemplate
   */
  public int getID()
  {
    return m_templateID;
  }

  /**
   * Returns the AccessControlTemplateEntries for this AccessControlTemplate.
   */
  public AccessControlTemplateEntry[] getAccessControlTemplateEntries()
  {
    return m_actes;
  }

  /**
   *  Sets the name of this AccessControlTemplate.  If name duplicates a AccessControlTemplate
   *  with same virtual server, a DuplicateAccessControlTemplateException is thrown
   */
  public void setName(String p_name, Context p_context) throws BridelinException
  {
    String l_name = m_name;
    m_name = p_name;
    // The new name is set first because updateDB writes the current fields; if the update does not
    // affect exactly one row, the old name is restored so memory matches the database.
    if(updateDB(p_context) != 1)
    {
      m_name = l_name;
      throw new DuplicateAccessControlTemplateException("AccessControlTemplateImpl:194 - Can not setName of AccessControlTemplate to " + p_name  + " a AccessControlTemplate by that name already exists.", p_context);
    }
  }


  /**
   *  Sets the description of this AccessControlTemplate.
   */
  public void setDescription(String p_description, Context p_context) throws BridelinException
  {
    m_description = p_description;
    // The result of the update is ignored, so the in-memory description changes even if no row was
    // updated.
    updateDB(p_context);
  }

  /**
   *  Adds an access control template entry to the access control template.
   */

  public void addAccessControlTemplateEntry(String p_principalID, boolean p_read, boolean p_write, boolean p_delete, boolean p_permissions, Context p_context) throws BridelinException
  {
    AccessControlTemplateEntryImpl l_acte = null;

    //see if we've got one already
    for(int i = 0; i < m_actes.length && l_acte == null; i++)
    {
      if(m_actes[i].getPrincipalID().equals(p_principalID))
      {
        l_acte = m_actes[i];
      }
    }

    if(l_acte != null)
    {
      removeAccessControlTemplateEntry(l_acte, p_context);
    }
    l_acte = AccessControlTemplateEntryImpl.create(m_templateID, p_principalID, p_read, p_write, p_delete, p_permissions, p_context);

    // An existing entry for the principal is replaced by the new one, so each principal appears
    // once in the array.
    m_actes = ArrayUtil.add(m_actes, l_acte);
  }

  /**
   *  Deletes the specified access control entry from the database and
   *  removes it from the in memory list
   */
  public void removeAccessControlTemplateEntry(AccessControlTemplateEntry p_accessControlTemplateEntry, Context p_context) throws BridelinException
  {
    //remove from the list
    List l_acteList = new ArrayList(Arrays.asList(m_actes));

    AccessControlTemplateEntryImpl l_asImpl = (AccessControlTemplateEntryImpl)p_accessControlTemplateEntry;

    // The lookup relies on the entry's equals method; when nothing matches, neither the array nor
    // the database changes.
    if(l_acteList.contains(l_asImpl))
    {
      l_acteList.remove(l_asImpl);
      // The in-memory array is replaced before the database delete, so if that delete throws,
      // memory and database no longer agree.
      m_actes = (AccessControlTemplateEntryImpl[])l_acteList.toArray(new AccessControlTemplateEntryImpl[l_acteList.size()]);

      //delete from the database
      AccessControlTemplateEntryImpl.delete(l_asImpl, p_context);
    }
  }



  /**
   *  Checks to see if this template is currently being used as part of a retention schedule.
   */
  public boolean isUsed(Context p_context) throws InternalException, StorageServerException
  {
    JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
    AccessControlTemplateSql l_actSql = (AccessControlTemplateSql) l_dbcon.sqlClassLookup(m_className);
    JDBCResultSetWrapper l_jdbcRset = null;

    try
    {
      l_jdbcRset = l_actSql.isUsedByRetentionSchedule(l_dbcon, m_templateID);
      // Any returned row means the template is in use; only whether a first row exists is checked.
      return l_jdbcRset.next();
    }
    finally
    {
      if(l_jdbcRset != null)
      {
        l_jdbcRset.close();
      }
    }
  }


  /**
   *  Equals
   */
  public boolean equals(Object p_other)
  {
    // Equality and hashCode rely on the template ID alone, so two copies loaded separately compare
    // equal even if their names or entries differ.
    if(p_other instanceof AccessControlTemplateImpl)
    {
      return ((AccessControlTemplateImpl)p_other).getID() == m_templateID;
    }
    else
    {
      return false;
    }
  }

  /**
   *  Hashcode
   */
  public int hashCode()
  {
    return m_templateID;
  }

  /**
   * The entries array is stored by reference, not copied, and getAccessControlTemplateEntries
   * returns that same array.
   */
  private AccessControlTemplateImpl(String p_name, VirtualServer p_virtualServer, String p_description, int p_id, AccessControlTemplateEntryImpl[] p_actes) {
    m_name = p_name;
    m_virtualServer = p_virtualServer;
    m_description = p_description;
    m_templateID = p_id;
    m_actes = p_actes;
  }

  /*
   * Updates the attributes of the accessControlTemplate in the db.
   */
  private int updateDB(Context p_context) throws InternalException, StorageServerException
  {
    JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
    AccessControlTemplateSql l_actSql = (AccessControlTemplateSql) l_dbcon.sqlClassLookup(m_className);
    // Returns the affected row count; setName treats any value other than 1 as a duplicate name.
    return l_actSql.update(l_dbcon, m_templateID, m_name, m_description, m_virtualServer.getID());
  }

  /**
   *  Performs a db lookup for an AccessControlTemplate based on the JDBCResulSet
   *  returned from findByName or findById.  It moves thru the AccessControlTemplateEntries
   */
  private static AccessControlTemplateImpl internalFindWithEntries(JDBCConnection p_dbcon, JDBCResultSetWrapper l_jdbcRset, ContextConfigData p_config) throws StorageServerException, InternalException
  {
    AccessControlTemplateImpl l_template = null;
    boolean l_firstTime = true;
    int l_templateID = -1;
    String l_name = null;
    String l_description = null;
    VirtualServer l_vServer = null;
    Vector l_acteVector = new Vector();

    while(l_jdbcRset.next())
    {
      if(l_firstTime)
      {
        l_templateID = l_jdbcRset.getInt(1);
        l_name = l_jdbcRset.getString(2);
        l_description = l_jdbcRset.getString(3);
        l_vServer = VirtualServerImpl.find(l_jdbcRset.getInt(4));

        l_firstTime = false;
      }

      //Need to convert to full principalID
      int l_principalImplID = ManagerCache.getPrincipalImplID(p_config);

      // Column 5 holds a numeric principal key that is turned into the full principal ID string
      // before it is compared or stored.
      String l_principalID = PrincipalIDCache.getPrincipalID("BRIDELIN_POOL",
        l_jdbcRset.getInt(5), l_principalImplID, p_dbcon).getPrincipalID();

      // Only an exact "Y" counts as granted; any other value reads as false, and a null column
      // value would throw here.
      boolean l_read = l_jdbcRset.getString(6).equals("Y");
      boolean l_write = l_jdbcRset.getString(7).equals("Y");
      boolean l_delete = l_jdbcRset.getString(8).equals("Y");
      boolean l_permissions = l_jdbcRset.getString(9).equals("Y");

      try
      {
        //If the user for this ace isn't valid, just delete it and continue on
        if(aceUserIsValid(l_principalID))
        {
          l_acteVector.add(new AccessControlTemplateEntryImpl(l_templateID, l_principalID, l_read, l_write, l_delete, l_permissions));
        }
        else
        {
          AccessControlTemplateEntryImpl.deleteFromDB(new AccessControlTemplateEntryImpl(
            l_templateID, l_principalID, l_read, l_write, l_delete, l_permissions), p_dbcon);
        }
      }
      catch(BridelinException l_xe)
      {
        throw new InternalException("AccessControlTemplateImpl:322", l_xe);
      }
    }

    //Create the data object we'll pass on
    if(!l_firstTime)
    {
      AccessControlTemplateEntryImpl[] l_actes = new AccessControlTemplateEntryImpl[l_acteVector.size()];

      l_actes = (AccessControlTemplateEntryImpl[])l_acteVector.toArray(l_actes);
      l_template = new AccessControlTemplateImpl(l_name, l_vServer, l_description, l_templateID, l_actes);
    }
    return l_template;
  }


  /**
   *  Loads the AccessControlTemplateEntries for this AccessControlTemplate
   */
  private void loadEntries(JDBCConnection p_dbcon, ContextConfigData p_config) throws StorageServerException, InternalException
  {
    JDBCResultSetWrapper l_rset = null;

    try
    {
      Vector l_acteVector = new Vector();
      AccessControlTemplateSql l_actSql = (AccessControlTemplateSql) p_dbcon.sqlClassLookup(m_className);
      l_rset = l_actSql.getEntries(p_dbcon, m_templateID);

      //Need to convert to full principalID
      int l_principalImplID = ManagerCache.getPrincipalImplID(p_config);

      while(l_rset.next())
      {
        String l_principalID = PrincipalIDCache.getPrincipalID("BRIDELIN_POOL",
          l_rset.getInt(1), l_principalImplID, p_dbcon).getPrincipalID();

        boolean l_read = l_rset.getString(2).equals("Y");
        boolean l_write = l_rset.getString(3).equals("Y");
        boolean l_delete = l_rset.getString(4).equals("Y");
        boolean l_permissions = l_rset.getString(5).equals("Y");

        //The user is not validated here; entries for invalid users are kept.
        l_acteVector.add(new AccessControlTemplateEntryImpl(m_templateID, l_principalID, l_read, l_write, l_delete, l_permissions));
      }

      m_actes = new AccessControlTemplateEntryImpl[l_acteVector.size()];
      m_actes = (AccessControlTemplateEntryImpl[])l_acteVector.toArray(m_actes);
    }
    finally
    {
      if(l_rset != null)
      {
        l_rset.close();
      }
    }
  }


  /**
   *  Checks to make sure that the user in the ace is a valid user. We skip the virtual ones.
   */
  private static boolean aceUserIsValid(String p_principalID) throws BridelinException
  {
    //If it's not a virtual one, see if we can resolve the user
    if(p_principalID.equals("ALL_PRINCIPALS@PUBLIC"))
    {
      return true;
    }

    if(p_principalID.equals("OWNER@PUBLIC"))
    {
      return true;
    }

    if(p_principalID.equals("AUTHENTICATED@PUBLIC"))
    {
      return true;
    }

    //If it doesn't resolve, we've got a problem.
    if(PrincipalManager.findPrincipal(p_principalID) != null)
    {
      return true;
    }

    return false;
  }

  /**
   *  This class' id
   */
  private static String m_className="com.bridelin.storageServer.permissions.AccessControlTemplateImpl";
  /**
   *  The name of this AccessControl template.
   */
  private String m_name;

  /**
   *  The virtual server this acl template belongs to.
   */
  private VirtualServer m_virtualServer;

  /**
   *  Description of this acl template.
   */
  private String m_description;

  /**
   *  This is the id of this AccessControlTemplate
   */
  private int m_templateID;

  /**
   *  The in-memory list of the entries that exist for this AccessControlTemplate
   */
  private AccessControlTemplateEntryImpl[] m_actes;


  static
  {
    // Registers this file's version string with the shared class version cache when the class
    // loads.
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/permissions/AccessControlTemplateImpl.java#31 $");
  }

}
