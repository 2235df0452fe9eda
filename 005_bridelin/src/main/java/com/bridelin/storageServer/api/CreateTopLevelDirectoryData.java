/*
 * Collects the inputs for creating a top-level directory, including the document store that it and
 * its children are persisted to. The constructor sets defaults for the quota, bandwidth quota and
 * flags, and setters override them before other code reads the object back. Identity rests only on
 * the virtual server and the directory name.
 */
package com.bridelin.storageServer.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;

/**
 * Holds the parameters for creating a <code>TopLevelDirectory</code>.
**/

public class CreateTopLevelDirectoryData
{
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/api/CreateTopLevelDirectoryData.java#1 $");
  }

    protected VirtualServer m_virtualServer;
    protected String m_tlDirectoryName;
    protected String m_documentStoreName;
    /**
     * Both quotas are primitive longs here, so unlike the directory request they have no null
     * state, and a fixed default is used instead.
     */
    protected long m_quota;
    protected long m_bandwidthQuota;
    protected boolean m_overwrite;
    protected String m_ownerPrincipalID;
    protected String m_trashcan;
    protected boolean m_quotaProtected;

    /**
     * Public constructor.
     *
     * @param p_virtualServer VirtualServer for the create operation.
     * @param p_tlDirectoryName TopLevelDirectory's entry name.
     * @param p_documentStoreName DocumentStore name to which the TopLevelDirectory and its children will be persisted.
     * @param p_ownerPrincipalID PrincipalID of user creating entry.
    **/
    public CreateTopLevelDirectoryData( VirtualServer p_virtualServer, 
                                        String p_tlDirectoryName,
                                        String p_documentStoreName,
                                        String p_ownerPrincipalID ) {

        m_virtualServer    = p_virtualServer;
        m_tlDirectoryName  = p_tlDirectoryName;
        m_documentStoreName = p_documentStoreName;
        m_ownerPrincipalID = p_ownerPrincipalID;
        // -1 is the quota that stays in place when setQuota is never called.
        m_quota            = -1L;
        // The bandwidth default is read from Parameters at construction time, so a later change
        // there does not affect instances already built.
        m_bandwidthQuota   = Parameters.getNewUserBandwidthQuotaBytes();
        m_trashcan         = null;
        m_quotaProtected   = false;
        m_overwrite        = false;
    }

    public VirtualServer getVirtualServer() { return m_virtualServer; }
    public String getTopLevelDirectoryName() { return m_tlDirectoryName; }
    public String getDocumentStoreName() { return m_documentStoreName; }
    public long getQuota() { return m_quota; }
    public long getBandwidthQuota() { return m_bandwidthQuota; }
    public boolean getOverwriteFlag() { return m_overwrite; }
    public String getOwnerPrincipalID() { return m_ownerPrincipalID; }
    public String getTrashcan() { return m_trashcan; }
    public boolean getQuotaProtectedFlag() { return m_quotaProtected; }
    public String getChildInheritOnCreate() { return null; } 

    public void setQuota( long p_quota ) { m_quota = p_quota; }
	public void setBandwidthQuota( long p_bandwidthQuota ) { m_bandwidthQuota = p_bandwidthQuota; }
    public void setTrashcan( String p_trashcan ) { m_trashcan = p_trashcan; }
    public void setOverwriteFlag( boolean p_overwrite ) { m_overwrite = p_overwrite; }
    public void setQuotaProtectedFlag( boolean p_quotaProtected ) {
        m_quotaProtected = p_quotaProtected;
    }
    public void setChildInheritOnCreate( String p_childInherit ) { ; } 

    public boolean equals( Object p_obj ) {

      if ( this == p_obj ) { return true; }
      if ( p_obj == null ) { return false; }
      // Exact class comparison means subclass instances never match, which keeps equals symmetric.
      if ( p_obj.getClass() != this.getClass() ) { return false; }
      CreateTopLevelDirectoryData p_cd = ( CreateTopLevelDirectoryData ) p_obj;

      // Document store, quotas, owner and flags are ignored here. Two requests for the same name
      // on the same server are therefore equal even when they target different document stores.
      // Both compared fields must be non-null.
      return (
              p_cd.getVirtualServer().equals( this.getVirtualServer() ) &&
              p_cd.getTopLevelDirectoryName().equals( this.getTopLevelDirectoryName() )
             );
    }

    public int hashCode() {
      // Combines the two hashes used by equals with XOR, so equal objects always produce the same
      // hash.
      return this.getVirtualServer().hashCode() ^ 
             this.getTopLevelDirectoryName().hashCode();
    }
}
