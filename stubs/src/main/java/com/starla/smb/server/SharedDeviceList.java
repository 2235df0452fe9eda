// Stand-in for com.starla.smb.server.SharedDeviceList of the com.starla SMB/CIFS server library (served by no registry):
// shares keyed by name, looked up without regard to case.
package com.starla.smb.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public class SharedDeviceList
{
	private final Map<String, SharedDevice> m_shares = Collections.synchronizedMap(new LinkedHashMap<>());

	public boolean addShare(SharedDevice p_share)
	{
		return p_share != null && m_shares.putIfAbsent(p_share.getName().toUpperCase(), p_share) == null;
	}

	public SharedDevice findShare(String p_name)
	{
		return p_name == null ? null : m_shares.get(p_name.toUpperCase());
	}

	public int numberOfShares()
	{
		return m_shares.size();
	}

	public Enumeration<SharedDevice> enumerateShares()
	{
		synchronized (m_shares)
		{
			return Collections.enumeration(new ArrayList<>(m_shares.values()));
		}
	}
}
