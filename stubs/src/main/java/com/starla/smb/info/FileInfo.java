// Stand-in for com.starla.smb.info.FileInfo of the com.starla SMB/CIFS server library (served by no registry):
// the details of a file or folder that the server reports to clients.
package com.starla.smb.info;

import com.starla.smb.FileAttribute;

import java.util.Date;

public class FileInfo
{
	private String m_name;
	private String m_path;
	private long m_size;
	private long m_allocSize;
	private int m_attrib;
	private int m_fileId;
	private Date m_created;
	private Date m_modified;

	public void clearInfo()
	{
		m_name = m_path = null;
		m_size = m_allocSize = 0L;
		m_attrib = m_fileId = 0;
		m_created = m_modified = null;
	}

	public String getFileName() { return m_name; }
	public void setFileName(String p_name) { m_name = p_name; }
	public String getPath() { return m_path; }
	public void setPath(String p_path) { m_path = p_path; }
	public long getSize() { return m_size; }
	public void setFileSize(long p_size) { m_size = p_size; }
	public long getAllocationSize() { return m_allocSize; }
	public void setAllocationSize(long p_size) { m_allocSize = p_size; }
	public int getFileAttributes() { return m_attrib; }
	public void setFileAttributes(int p_attrib) { m_attrib = p_attrib; }
	public int getFileId() { return m_fileId; }
	public void setFileId(int p_id) { m_fileId = p_id; }
	public boolean hasCreationDateTime() { return m_created != null; }
	public Date getCreationDateTime() { return m_created; }
	public void setCreationDateTime(Date p_date) { m_created = p_date; }
	public boolean hasModifyDateTime() { return m_modified != null; }
	public Date getModifyDateTime() { return m_modified; }
	public void setModifyDateTime(Date p_date) { m_modified = p_date; }
	public boolean isDirectory() { return FileAttribute.hasAttribute(m_attrib, FileAttribute.Directory); }

	public String toString()
	{
		return "[" + m_path + ", name=" + m_name + ", size=" + m_size + ", attr=0x" + Integer.toHexString(m_attrib)
			+ ", id=" + m_fileId + ", created=" + m_created + ", modified=" + m_modified + "]";
	}
}
