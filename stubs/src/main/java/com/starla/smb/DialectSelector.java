// Stand-in for com.starla.smb.DialectSelector of the com.starla SMB/CIFS server library (served by no registry):
// the set of SMB dialect ids a server accepts.
package com.starla.smb;

import java.util.BitSet;

public class DialectSelector
{
	private final BitSet m_dialects = new BitSet();

	public void AddDialect(int p_dialect)
	{
		m_dialects.set(p_dialect);
	}

	public boolean hasDialect(int p_dialect)
	{
		return m_dialects.get(p_dialect);
	}
}
