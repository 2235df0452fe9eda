// Stand-in for com.starla.smb.server.NetworkFile of the com.starla SMB/CIFS server library (served by no registry):
// an open file of a share: its names, attributes, size and dates, and the file operations.
package com.starla.smb.server;

import com.starla.smb.FileAttribute;

import java.io.IOException;
import java.util.Date;

public abstract class NetworkFile
{
	private String m_name;
	private String m_fullName;
	private int m_attrib;
	private int m_fileId;
	private long m_fileSize;
	private int m_grantedAccess;
	private Date m_created;
	private Date m_modified;

	public NetworkFile(String p_name)
	{
		m_name = p_name;
	}

	public String getName() { return m_name; }
	public void setName(String p_name) { m_name = p_name; }
	public String getFullName() { return m_fullName; }
	public void setFullName(String p_name) { m_fullName = p_name; }
	public int getFileAttributes() { return m_attrib; }
	public void setAttributes(int p_attrib) { m_attrib = p_attrib; }
	public boolean isDirectory() { return FileAttribute.hasAttribute(m_attrib, FileAttribute.Directory); }
	public int getFileId() { return m_fileId; }
	public void setFileId(int p_id) { m_fileId = p_id; }
	public long getFileSize() { return m_fileSize; }
	public void setFileSize(long p_size) { m_fileSize = p_size; }
	public int getGrantedAccess() { return m_grantedAccess; }
	public void setGrantedAccess(int p_access) { m_grantedAccess = p_access; }
	public Date getCreationDate() { return m_created; }
	public void setCreationDate(Date p_date) { m_created = p_date; }
	public Date getModifyDate() { return m_modified; }
	public void setModifyDate(Date p_date) { m_modified = p_date; }

	public void close() throws IOException
	{
		closeFile();
	}

	public abstract void openFile(boolean p_create) throws IOException;
	public abstract int readFile(byte[] p_buf, int p_len, int p_pos, long p_fileOff) throws IOException;
	public abstract void writeFile(byte[] p_buf, int p_len, int p_pos, long p_fileOff) throws IOException;
	public abstract long seekFile(long p_pos, int p_type) throws IOException;
	public abstract void flushFile() throws IOException;
	public abstract void truncateFile(long p_size) throws IOException;
	public abstract void closeFile() throws IOException;
}
