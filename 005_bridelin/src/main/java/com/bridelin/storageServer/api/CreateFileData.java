/*
 * Collects the inputs for creating a file. The constructor takes the location, name, content type,
 * owner and content stream, while the overwrite, revision, logging, bandwidth and classification
 * settings are set afterwards. The object only carries these values for other code to read back;
 * it never reads or closes the stream itself. Equality and hash code rest only on the virtual
 * server, parent entry name and name.
 */
package com.bridelin.storageServer.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;

import java.io.InputStream;

/**
 * Holds the parameters for creating a <code>com.bridelin.storageServer.api.File</code>.
**/
public class CreateFileData
{
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/api/CreateFileData.java#1 $");
  }

    protected VirtualServer m_virtualServer;
    protected String m_parentEntryName;
    protected String m_name;
    protected boolean m_overwrite;
    protected String m_ownerPrincipalID;
    protected String m_contentType;
    /**
     * Revisionable and logging use Boolean so that null can mean the caller made no choice. Their
     * setters only ever store TRUE or FALSE, so neither can be cleared back to null.
     */
    protected Boolean m_revisionable;
    protected Boolean m_logging;
    /**
     * Unlike the other flags, this one starts true in the constructor and stays true unless
     * setBandwidthUsedFlag(false) is called.
     */
    protected boolean m_bandwidthUsed;
    protected InputStream m_inputStream;

	/**
	 * Both classification fields stay null until their setters run, because the constructor leaves
	 * them untouched.
	 */
	protected com.bridelin.storageServer.api.classification.DocumentClass m_documentClass;
	protected com.bridelin.storageServer.api.classification.RetentionSchedule m_retentionSchedule;

    /**
     * Public constructor.
     *
     * @param p_virtualServer VirtualServer for the create operation.
     * @param p_parentEntryName File's parent entry name.
     * @param p_name Name of new file to be created.
     * @param p_mimeType A string representing the file's MIME type.
     * @param p_ownerPrincipalID Principal ID of entry owner.
     * @param p_in Input stream for the document content.
    **/
    public CreateFileData( VirtualServer p_virtualServer, 
                           String p_parentEntryName, 
                           String p_name,
                           String p_mimeType,
                           String p_ownerPrincipalID,
                           InputStream p_in ) {

        m_virtualServer    = p_virtualServer;
        m_parentEntryName  = p_parentEntryName;
        m_name             = p_name;
        m_ownerPrincipalID = p_ownerPrincipalID;
        // The MIME type parameter is stored as the content type that getContentType later returns.
        m_contentType      = p_mimeType;
        // The stream is kept as given, not read or copied, so whatever consumes this request is
        // responsible for reading and closing it.
        m_inputStream      = p_in;

        m_overwrite      = false;
        m_revisionable   = null;
        m_logging        = null;
        m_bandwidthUsed  = true;
    }

    /** Getter methods. **/
    public VirtualServer getVirtualServer() { return m_virtualServer; }
    public String getParentEntryName() { return m_parentEntryName; }
    public String getName() { return m_name; }
    public boolean getOverwriteFlag() { return m_overwrite; }
    public String getOwnerPrincipalID() { return m_ownerPrincipalID; }
    public String getContentType() { return m_contentType; }
    public Boolean getRevisionableFlag() { return m_revisionable; }
    public Boolean getLoggingFlag() { return m_logging; }
    public boolean getBandwidthUsedFlag() { return m_bandwidthUsed; }
    public InputStream getInStream() { return m_inputStream; }
	public com.bridelin.storageServer.api.classification.DocumentClass getDocumentClass() { return m_documentClass; }
	public com.bridelin.storageServer.api.classification.RetentionSchedule getRetentionSchedule() { return m_retentionSchedule; }

    /** Setter methods. **/
    public void setBandwidthUsedFlag( boolean p_bandwidthUsed ) {
        m_bandwidthUsed = p_bandwidthUsed;
    }
    public void setRevisionableFlag( boolean p_revisionable ) {
        // Maps the primitive onto the shared Boolean constants. For example,
        // setRevisionableFlag(false) leaves getRevisionableFlag returning Boolean.FALSE rather
        // than null.
        m_revisionable = ( p_revisionable ) ? Boolean.TRUE : Boolean.FALSE;
    }
    public void setLoggingFlag( boolean p_logging ) {
        m_logging = ( p_logging ) ? Boolean.TRUE : Boolean.FALSE;
    }
    public void setOverwriteFlag( boolean p_overwrite ) {
        m_overwrite = p_overwrite;
    }

	public void setDocumentClass( com.bridelin.storageServer.api.classification.DocumentClass p_documentClass ) {
		m_documentClass = p_documentClass;
	}

	public void setRetentionSchedule( com.bridelin.storageServer.api.classification.RetentionSchedule p_retentionSchedule ) {
		m_retentionSchedule = p_retentionSchedule;
	}

    /**
     * Equals method.
    **/
    public boolean equals( Object p_obj ) {

      if ( this == p_obj ) { return true; }
      if ( p_obj == null ) { return false; }
      // Exact class comparison keeps subclasses from ever matching, so the cast below always
      // succeeds.
      if ( p_obj.getClass() != this.getClass() ) { return false; }
      CreateFileData p_cd = ( CreateFileData ) p_obj;

      // Virtual server, parent entry name and name must all be non-null, since this method and
      // hashCode dereference each of them.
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
      // Because + binds tighter than ^, the result is the server hash XOR the sum of the parent
      // and name hashes. This stays consistent with equals, which compares the same three fields.
      return this.getVirtualServer().hashCode() ^ 
             this.getParentEntryName().hashCode() + 
             this.getName().hashCode();
    }
}
