/*
 * Collects the inputs for creating a directory. The constructor takes the virtual server, parent
 * entry name, new name and owner, and setters fill in optional settings that otherwise keep their
 * defaults. Callers build one, adjust it, then hand it to code that reads it back through the
 * getters. Only the virtual server, parent entry name and name decide equality and hash code, so
 * two requests for the same path match even when their quotas, owner or document classes differ.
 */
package com.bridelin.storageServer.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;

/**
 * Holds the parameters for creating a <code>Directory</code>.
**/
public class CreateDirectoryData
{
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/api/CreateDirectoryData.java#1 $");
  }

    protected VirtualServer m_virtualServer;
    protected String m_parentEntryName;
    protected String m_name;
    /**
     * Null means no quota was given. Once setQuota runs, the field holds the autoboxed value and
     * cannot be set back to null through this class.
     */
    protected Long m_quota;
	protected Long m_bandwidthQuota;
    protected boolean m_overwrite;
    protected String m_ownerPrincipalID;
    protected String m_trashcan;
    protected boolean m_quotaProtected;
	/**
	 * Stays null unless setAllowedDocumentClasses is called. The setter keeps the caller's array
	 * itself, so later changes to its elements show through the getter.
	 */
	protected com.bridelin.storageServer.api.classification.DocumentClass[] m_allowedDocumentClasses;
	protected com.bridelin.storageServer.api.classification.DocumentClass m_assignedDocumentClass;

    /**
     * Public constructor.
     *
     * @param p_virtualServer VirtualServer for the create operation.
     * @param p_parentEntryName Directory's parent entry name.
     * @param p_name Name of new directory.
     * @param p_ownerPrincipalID PrincipalID of user creating entry.
    **/
    public CreateDirectoryData( VirtualServer p_virtualServer, 
                                String p_parentEntryName,
                                String p_name,
                                String p_ownerPrincipalID ) {

        m_virtualServer      = p_virtualServer;
        m_parentEntryName    = p_parentEntryName;
        m_name               = p_name;
        m_ownerPrincipalID   = p_ownerPrincipalID;
        // Overwrite, quota, trashcan and quota protection start off or unset, so a caller only
        // sets what differs from these defaults.
        m_overwrite          = false;
        m_quota              = null;
        m_trashcan           = null;
        m_quotaProtected     = false;
		m_bandwidthQuota	= -2L;	// indicates to use the default
    } 

    /** Getter Methods. **/
    public VirtualServer getVirtualServer() { return m_virtualServer; }
    public String getParentEntryName() { return m_parentEntryName; }
    public String getName() { return m_name; }
    public Long getQuota() { return m_quota; }
	public Long getBandwidthQuota() { return m_bandwidthQuota; }
    public boolean getOverwriteFlag() { return m_overwrite; }
    public String getOwnerPrincipalID() { return m_ownerPrincipalID; }
    public String getTrashcan() { return m_trashcan; }
    public boolean getQuotaProtectedFlag() { return m_quotaProtected; }
	public com.bridelin.storageServer.api.classification.DocumentClass[] getAllowedDocumentClasses() { return m_allowedDocumentClasses; }
	public com.bridelin.storageServer.api.classification.DocumentClass getDocumentClass() { return m_assignedDocumentClass; }

    /** Setter Methods. **/
    public void setOverwriteFlag( boolean p_overwrite ) {
        m_overwrite = p_overwrite;
    }
    public void setQuota( long p_quota ) { m_quota = p_quota; }
	public void setBandwidthQuota( long p_quota ) { m_bandwidthQuota = p_quota; }
    public void setTrashcan( String p_trashcan ) { m_trashcan = p_trashcan; }
    public void setQuotaProtectedFlag( boolean p_quotaProtected ) {
        m_quotaProtected = p_quotaProtected;
    }
    public void setAllowedDocumentClasses( com.bridelin.storageServer.api.classification.DocumentClass[] p_documentClasses ) 
	{
		m_allowedDocumentClasses = p_documentClasses;
	}
	
	public void setDocumentClass( com.bridelin.storageServer.api.classification.DocumentClass p_documentClass ) 
	{
		m_assignedDocumentClass = p_documentClass;
	}


    /**
     * Equals method.
    **/
    public boolean equals( Object p_obj ) {

      if ( this == p_obj ) { return true; }
      if ( p_obj == null ) { return false; }
      // Comparing exact classes rather than using instanceof means a subclass instance never
      // equals a plain CreateDirectoryData, which keeps equals symmetric.
      if ( p_obj.getClass() != this.getClass() ) { return false; }
      CreateDirectoryData p_cd = ( CreateDirectoryData ) p_obj;

      // All three key fields must be non-null, because each one is dereferenced here and in
      // hashCode.
      return (
              p_cd.getVirtualServer().equals( this.getVirtualServer() ) &&
              p_cd.getParentEntryName().equals( this.getParentEntryName() ) &&
              p_cd.getName().equals( this.getName() )
             );
    }

    /**
     * Hash code method.
    **/
    public int hashCode() {
      // Java binds + tighter than ^, so this is the server hash XOR (parent hash + name hash). For
      // example, hashes 5, 3 and 4 give 5 ^ 7 = 2.
      return this.getVirtualServer().hashCode() ^ 
             this.getParentEntryName().hashCode() + 
             this.getName().hashCode();
    }
}
