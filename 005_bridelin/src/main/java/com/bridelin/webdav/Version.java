/*
 * Wraps one revision of a revisionable file as a WebDAV resource. The static factory points the
 * file at the requested version, fetches that Revision and builds a Version whose constructed path
 * joins the entry's local ID and the file-version ID. Dates, ETag, digest, size, version number
 * and comment are read from the held Revision rather than from the file, and the readers fall back
 * to a default or to the parent's value when the revision throws. The version number -10 marks a
 * working (auto-update) version, which changes both the version name and which live properties
 * initWebdavProperties populates.
 */
package com.bridelin.webdav;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.File;
import com.bridelin.fileSystem.Revision;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.InternalUser;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.RevisionNotFoundException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.properties.AutoUpdateProperty;
import com.bridelin.webdav.properties.CheckinForkProperty;
import com.bridelin.webdav.properties.CheckoutForkProperty;
import com.bridelin.webdav.properties.CheckoutSetProperty;
import com.bridelin.webdav.properties.PredecessorSetProperty;
import com.bridelin.webdav.properties.RevisionCommentProperty;
import com.bridelin.webdav.properties.SuccessorSetProperty;
import com.bridelin.webdav.properties.VersionNameProperty;

import java.sql.Timestamp;
import java.util.Set;

/** Version.java
 *  class for VersionEntries
 *  Class extending WebdavResource that is used to get properties
 *  for a particular version of a versionable file. 
 *
 *	@see FileResource
 *	@see WebdavResource
 *  @see File
 *  @see Revision
 *
 */
public class Version extends FileResource {

	/**
	 * returns Version entry for the passed in dirEnt and version#
	 * @param p_entry <ex>File</ex> dirEnt
	 * @param p_version <ex>int</ex> version#
	 */
	public static Version getWebdavVersion(File p_entry, int p_version) throws RevisionNotFoundException, InvalidRequestException, StorageServerException {
		// Only revisionable files have versions; any other file makes this throw
		// RevisionNotFoundException.
		if (p_entry.isRevisionable()) {
			// The file-version ID passed to the constructor is read from the entry after this
			// target is set, so keep this call ahead of getFileVersionID.
			p_entry.setFileVersionTarget(p_version);
			Revision l_rev = p_entry.getRevision(p_version);
			Version l_return =  new Version(p_entry, p_entry.getName(), l_rev, p_entry.getFileVersionID());
			return l_return;
		} else
			throw new RevisionNotFoundException("Version:65", p_entry.getContext());
	}

    /**
     * returns the constructed path for the entry passed with the version
     */
    public static String getConstructedVersionPath(FileSystemFile p_file, int p_version) throws StorageServerException {
        // Maps the version number to its Revision to get the file-version ID, then builds the path
        // with the private overload. p_file must be both a File and a DirectoryEntry, or a cast
        // fails with ClassCastException.
        int l_versionID = ((File)p_file).getRevision(p_version).getFileVersionID();
        return getConstructedVersionPath(((DirectoryEntry)p_file).getLocalEntryID(), l_versionID);
    }

    /**
     * returns the constructed path for the entry passed
     */
	public static String getConstructedPath(FileSystemFile p_entry) throws StorageServerException {
		// Passes -1 as the version number; which revision that selects is decided by
		// File.getRevision.
		return getConstructedVersionPath(p_entry, -1);
	}


    public int getVersionID() {
        return m_fileVersionID;
    }

    public Revision getRevision() {
        return m_version;
    }

    /**
     * overrides WebdavResource.getCreationDate(), returning the correct creationDate for this version.
     */
    public Timestamp getCreationDate() {
        // Gives the revision's own creation time rather than the file's; on StorageServerException
        // the parent's creation date is returned without logging.
        try {
            return m_version.getCreationTimestamp();
        }catch (StorageServerException l_sse) {
            // if we have an exception, return the parents:
            return super.getCreationDate();
        }
    }

    /**
     *  overrides WebdavResource.getLastModifiedDate() also returning the creationDate since it's the only date
     *  that can be relied upon.
     */
    public Timestamp getLastModifiedDate() {
        // Last-modified is also the revision's creation time. The fallback is the parent's
        // creation date, not its last-modified date.
        try {
            return m_version.getCreationTimestamp();
        }catch (StorageServerException l_sse) {
            // if we have an exception, return the parents:
            return super.getCreationDate();
        }
    }


    public String getCreatorDisplayName() {
        try {
            // Resolves the principal ID stored on the revision through the entry's context. If no
            // principal is found, the raw ID is shown. Any BridelinException is logged and gives
            // an empty name.
            String l_principalID = m_version.getCreatedBy();
                Principal l_creator = ((DirectoryEntry)m_entry).getContextImpl().findPrincipal(l_principalID);
                if (l_creator == null)
                    return l_principalID;
                else
                    return l_creator.getDisplayName();
        }catch(BridelinException e) {
            XSSLog.logException(8, "CreatorDisplayNameProperty:75", "Unexpected error getting proprety value", e);
            return "";
        }
    }

    /**
     *  the dirEnt's ETag
     */
    public String getETag() {
        try {
            return m_version.getETag();
        }catch (Exception l_sse) {
            // A ContextException also pops the context's exception before logging. Any failure
            // yields the fixed ETag "-99".
            if (l_sse instanceof ContextException)
                ((ContextImpl)getContext()).popException();
            XSSLog.logException(0, "ETagProperty:10", l_sse);
            return "-99";
        }
    }

    /**
     * the file's digest
     */
    public String getDigest() {
        try {
            return m_version.getDigest();
        }catch (Exception l_sse) {
            if (l_sse instanceof ContextException)
                ((ContextImpl)getContext()).popException();
            // Same handling as getETag, but a failed digest reads as "ERROR".
            XSSLog.logException(0, "Version:70", l_sse);
            return "ERROR";
        }
    }

    /**
     *  the revision's filesize
     */
    public long getContentLength() {
        try {
            	return m_version.getSize();
        }catch (Exception l_sse) {
            if (l_sse instanceof ContextException)
                ((ContextImpl)getContext()).popException();
            XSSLog.logException(0, "Version:139", l_sse);
            // A failed size lookup reports a length of 0.
            return 0;
        }
    }

    /**
     *  returns the version number of this revision
     */
    public int getVersionNumber() {
        // Unlike the getters above, popException is called for every StorageServerException. The
        // fallback number is 1, so a failed lookup makes isWorkingResource return false.
        try {
                return m_version.getVersion();
        }catch (StorageServerException l_sse) {
                ((ContextImpl)getContext()).popException();
            XSSLog.logException(0, "Version:149", l_sse);
            return 1;
        }
    }


    /**
     *  Returns true if m_version is a working version (autoUpdate version)
     */
    public boolean isWorkingResource() {
        // The version number -10 denotes the working version.
        return getVersionNumber() == -10;
    }


	/**
	 *  Get the version comments of this version
	 */
	public String getVersionComment() {

        try {
            // A failure is logged and the comment reads as empty.
            return m_version.getDeltaVComment();
        } catch (StorageServerException l_sse) {
            XSSLog.logException(19, "RevisionCommentProperty.getValue:61", "Error Getting Value", l_sse);
            return "";
        }
	}

	/**
	 *  Set the version comments of this version
	 */
	public void setVersionComment(String p_comment) throws StorageServerException {
        // Unlike the readers, a failure here propagates to the caller.
        m_version.changeComment(p_comment);
	}

    public String getVersionName() {
        try {
            // Appends a localized suffix from the context user's server message bundle. For
            // example, display name "report.doc" at version 3 becomes "report.doc(" + VERSION_ABRV
            // text + "3)". Version -10 gets the WORKINGVERSION text with no parentheses. Errors
            // give an empty name.
            String l_return = getDisplayName();

            int l_ver = getVersionNumber();
            UserBase l_user = getContext().getContextUser();
            com.bridelin.common.api.MessageBundle l_messageBundle = new InternalUser(l_user).getServerMessageBundle();
            if (l_ver == -10) {
                l_return += l_messageBundle.getString("WORKINGVERSION");
            } else {
                l_return += "(" + l_messageBundle.getString("VERSION_ABRV") + l_ver + ")";
            }
            return l_return;
        }catch (BridelinException l_xe) {
            XSSLog.logException(10, "VersionName:65", "Error getting version name value", l_xe);
            return "";
        }
    }

    /**
     * Returns the one static set shared by every Version instance.
     */
    public Set<PropertyDefinition> getSupportedLivePropertyDefinitions() {return m_definedProperties;}

    public String getInfoForLogging() {
        String l_resourceInfo = super.getInfoForLogging();
        l_resourceInfo += " VersionID: '" + getVersionID() +"'";
        return l_resourceInfo;
    }

    protected Version(FileSystemFile p_entry, String p_realUrl, Revision p_rev, int p_fileVersionID){
        // The constructed path is computed by a static method inside the super call, so it can't
        // depend on fields set below.
        super(p_entry,p_realUrl, getConstructedVersionPath(((DirectoryEntry)p_entry).getLocalEntryID(), p_fileVersionID),true);
        m_version = p_rev;
        m_fileVersionID = p_fileVersionID;
    }

    protected void initWebdavProperties() throws StorageServerException {
        // File-level properties are populated first, then the versioning ones.
        super.initWebdavProperties();
    	populateProperty(new RevisionCommentProperty(this));

    	// A working version gets AutoUpdateProperty only. Any other version gets the successor and
    	// checkout sets instead. Because this relies on getVersionNumber, a failed lookup is
    	// treated as a regular version.
    	if(isWorkingResource())
    	    populateProperty(new AutoUpdateProperty(this));
        else{
            // populate with successor version set when version is not a working version.
            populateProperty(new SuccessorSetProperty(this));
            populateProperty(new CheckoutSetProperty(this));
        }

    	// These four properties are populated for every version, working or not.
    	populateProperty(new PredecessorSetProperty(this));
    	populateProperty(new VersionNameProperty(this));
    	populateProperty(new CheckoutForkProperty(this));
    	populateProperty(new CheckinForkProperty(this));
    }

    private static String getConstructedVersionPath(String p_entryID, int p_fileVersionID) {
        // For example, entry ID "abc" with file-version ID 42 gives "/_xy-3-abc-42".
        return "/_xy-3-"+p_entryID+"-"+ p_fileVersionID;
    }

    private static Set<PropertyDefinition> initVersionDefinedProperties() {
        // Adds all eight versioning definitions, including those of both branches in
        // initWebdavProperties, whatever the working status of an instance.
        Set<PropertyDefinition> l_return = initFileResourceDefinedProperties();
        l_return.add(RevisionCommentProperty.COMMENT);
        l_return.add(AutoUpdateProperty.AUTO_UPDATE);
        l_return.add(SuccessorSetProperty.SUCCESSOR_SET);
        l_return.add(PredecessorSetProperty.PREDECESSOR_SET);
        l_return.add(VersionNameProperty.VERSION_NAME);
        l_return.add(CheckoutSetProperty.CHECKOUT_SET);
        l_return.add(CheckoutForkProperty.CHECKOUT_FORK);
        l_return.add(CheckinForkProperty.CHECKIN_FORK);

        return l_return;
    }

    /**
     * Built once, when the class is initialised.
     */
    private static Set<PropertyDefinition> m_definedProperties = initVersionDefinedProperties();

    /**
     * The revision this resource reports on; the date, ETag, digest, size, number and comment
     * readers all go through it.
     */
    private Revision m_version;
    /**
     * File-version ID used in the constructed path and in logging; distinct from the version
     * number.
     */
    private int m_fileVersionID;

    static {com.bridelin.common.api.ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/Version.java#26 $");}
}
