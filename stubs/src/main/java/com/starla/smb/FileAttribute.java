// Stand-in for com.starla.smb.FileAttribute of the com.starla SMB/CIFS server library (served by no registry):
// SMB file attribute bits.
package com.starla.smb;

public final class FileAttribute
{
	public static final int ReadOnly = 0x01;
	public static final int Directory = 0x10;

	public static boolean hasAttribute(int p_attrib, int p_bits)
	{
		return (p_attrib & p_bits) == p_bits;
	}

	private FileAttribute()
	{
	}
}
