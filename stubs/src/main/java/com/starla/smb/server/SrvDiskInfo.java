// Stand-in for com.starla.smb.server.SrvDiskInfo of the com.starla SMB/CIFS server library (served by no registry):
// the size and free space of a disk share.
package com.starla.smb.server;

public class SrvDiskInfo
{
	private long m_blockSize;
	private long m_blocksPerUnit;
	private long m_totalUnits;
	private long m_freeUnits;

	public long getBlockSize() { return m_blockSize; }
	public void setBlockSize(long p_size) { m_blockSize = p_size; }
	public long getBlocksPerAllocationUnit() { return m_blocksPerUnit; }
	public void setBlocksPerAllocationUnit(long p_blocks) { m_blocksPerUnit = p_blocks; }
	public long getTotalUnits() { return m_totalUnits; }
	public void setTotalUnits(long p_units) { m_totalUnits = p_units; }
	public long getFreeUnits() { return m_freeUnits; }
	public void setFreeUnits(long p_units) { m_freeUnits = p_units; }
}
