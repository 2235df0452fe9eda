// Stand-in for com.starla.smb.info.VolumeInfo of the com.starla SMB/CIFS server library (served by no registry):
// the label and creation time of a shared volume.
package com.starla.smb.info;

import java.util.Date;

public class VolumeInfo
{
	private final String m_label;
	private Date m_created;

	public VolumeInfo(String p_label)
	{
		m_label = p_label;
	}

	public String getVolumeLabel() { return m_label; }
	public Date getCreationDateTime() { return m_created; }
	public void setCreationDateTime(Date p_date) { m_created = p_date; }
}
