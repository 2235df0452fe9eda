/*
 * Decides a virus scan's outcome by comparing the scanner's working copy with an unscanned copy of
 * the same file, rather than by reading the scanner's exit code. The constructor loads the
 * command-line template from the parameters, and scan hands the work to the superclass.
 * processExitCode gets its verdict from checkCopy, which calls compareFiles. compareFiles reads
 * both files in 4096-byte chunks through getBytes, which opens, seeks, reads and closes the file
 * on every call.
 */
package com.bridelin.fileSystem.virusScan;

import com.bridelin.common.VirusScanResultImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.FilterCommandLineVirusScanner;
import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.VirusScanFile;
import com.bridelin.common.api.VirusScanResult;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.XSSLog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class CopyingCommandLineVirusScanner extends FilterCommandLineVirusScanner
{
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/virusScan/CopyingCommandLineVirusScanner.java#25 $");
	}

	public CopyingCommandLineVirusScanner() throws PlugInException
	{
		// The template must be set here, before any scan runs, because the superclass builds the
		// command from it.
		String l_commandLineTemplate = Parameters.getCopyingCommandLineVirusScannerTemplate();
		setCommandLineTemplate(l_commandLineTemplate);
	}

	public VirusScanResult scan(VirusScanFile p_file) throws PlugInException
	{
		VirusScanResult l_result = super.scan(p_file);
		return l_result;
	}

	public VirusScanResult processExitCode(int p_returnCode) throws PlugInException
	{
		// The exit code plays no part in the verdict, which comes from the file comparison alone;
		// the exit code is only written to the trace log next to the outcome it was seen with.
		VirusScanResultImpl l_result = (VirusScanResultImpl) checkCopy(super.getNonScannedTempCopy(), super.getScannedTempCopy());

		if (XSSLog.m_bVirusScanTrace)
		{
			String l_resultMessage = "The virus scanner's exit code was " + p_returnCode;

			// The message treats result code 0 as clean, 1 as fixed and any other code as
			// unfixable.
			if (l_result.m_returnCode == 0)
			{
				l_resultMessage += " and the file was clean.  Hence, exit code " + p_returnCode + " corresponds to clean files.";
			}
			else if (l_result.m_returnCode == 1)
			{
				l_resultMessage += " and the file was fixed.  Hence, exit code " + p_returnCode + " corresponds to fixable, infected files.";
			}
			else
			{
				l_resultMessage += " and the file was unfixable.  Hence, exit code " + p_returnCode + " corresponds to unfixable, infected files.";
			}
			XSSLog.log(45, "CopyingCommandLineVirusScanner:86", l_resultMessage);
		}

		return l_result;
	}

	/**
	 * Compares the scanned copy with the original: a missing copy means
	 * unfixable, an identical copy means clean, a changed copy means fixed.
	 */
	private VirusScanResult checkCopy(File p_original, File p_copy) throws PlugInException
	{
		VirusScanResult l_result = null;
		if (!p_copy.exists())
		{
			l_result = VirusScanResult.fileWasUnfixable("NTFY_VIRUS_UNFIXABLE");
		}
		else
		{
			if (compareFiles(p_original, p_copy))
			{
				// The identical copy is deleted because the clean result keeps no file, while the
				// fixed result below takes the copy with it.
				p_copy.delete();
				l_result = VirusScanResult.fileWasClean();
			}
			else
			{
				l_result = VirusScanResult.fileWasFixed("NTFY_VIRUS_FIXED", p_copy);
			}
		}
		return l_result;
	}

	private boolean compareFiles(File p_one, File p_two) throws PlugInException
	{
		// Files of different lengths can't match, so they are rejected without reading either one.
		if (p_one.length() != p_two.length())
		{
			return false;
		}
		long l_position = 0;
		int l_byteArraySize = 4096;
		byte[] l_buf1 = new byte[l_byteArraySize];
		byte[] l_buf2 = new byte[l_byteArraySize];
		int l_readSize1 = 1;
		int l_readSize2 = 1;
		// The loop ends when a read returns 0 at end of file. A 10000-byte pair is read as 4096,
		// 4096 and 1808 bytes, and then 0, which returns true. Two empty files return true on the
		// first pass.
		while (l_readSize1 > 0)
		{
			l_readSize1 = getBytes(p_one, l_position, l_buf1, 0, l_buf1.length);
			l_readSize2 = getBytes(p_two, l_position, l_buf2, 0, l_buf2.length);
			// getBytes returns -1 on an I/O error, so a failed read counts as a mismatch.
			if (l_readSize1 < 0 || l_readSize2 < 0)
			{
				return false;
			}
			if (l_readSize1 == l_readSize2)
			{
				if (!compareByteArrays(l_buf1, 0, l_buf2, 0, l_readSize1))
				{
					return false;
				}
				l_position += l_readSize1;
			}
			else if (l_readSize1 > l_readSize2)
			{
				if (!compareByteArrays(l_buf1, 0, l_buf2, 0, l_readSize2))
				{
					return false;
				}
				int l_needToRead = l_readSize1 - l_readSize2;
				long l_smallerStart = l_position += l_readSize2;
				if (!compareTillEndOfByteArrays(l_buf1, l_readSize2, l_needToRead, l_buf2, l_smallerStart, p_two))
				{
					return false;
				}
				l_position += l_readSize1;
			}
			else
			{
				// l_readSize2 > l_readSize1
				if (!compareByteArrays(l_buf1, 0, l_buf2, 0, l_readSize1))
				{
					return false;
				}
				int l_needToRead = l_readSize2 - l_readSize1;
				long l_smallerStart = l_position += l_readSize1;
				if (!compareTillEndOfByteArrays(l_buf2, l_readSize1, l_needToRead, l_buf1, l_smallerStart, p_one))
				{
					return false;
				}
				l_position += l_readSize2;
			}
		}
		return true;
	}

	private static boolean compareByteArrays(byte[] l_one, int p_oneStart, byte[] l_two, int p_twoStart, int p_compareLength)
	{
		for (int i = 0; i < p_compareLength; i++)
		{
			if (l_one[i + p_oneStart] != l_two[i + p_twoStart])
			{
				return false;
			}
		}
		return true;
	}

	private static boolean compareTillEndOfByteArrays(byte[] l_longer, int p_longerStart, int p_longerLeft, byte[] l_smaller, long p_smallerStart, File p_small) throws PlugInException
	{
		// Each pass reads at most one buffer's length from the smaller file into its buffer,
		// overwriting it, and compares that against the longer buffer from the current offset.
		int l_needToRead = p_longerLeft;
		int l_longerPositionStart = p_longerStart;
		long l_readStartPosition = p_smallerStart;
		while (l_needToRead > 0)
		{
			int l_readLength = Math.min(l_needToRead, l_smaller.length);
			int l_read = getBytes(p_small, l_readStartPosition, l_smaller, 0, l_readLength);
			// A read of 0 means the smaller file ended before the longer buffer was matched, and
			// -1 means the read failed, so both count as a mismatch.
			if (l_read <= 0)
			{
				return false;
			}
			else if (!compareByteArrays(l_longer, l_longerPositionStart, l_smaller, 0, l_read))
			{
				return false;
			}
			l_longerPositionStart += l_read;
			l_needToRead -= l_read;
			l_readStartPosition += l_read;
		}
		return true;
	}

	private static int getBytes(File p_file, long p_fileStartPosition, byte[] p_bytes, int p_arrayPosition, int p_length) throws PlugInException
	{
		RandomAccessFile l_storedFile = null;
		int l_readLength = p_length;
		try
		{
			try
			{
				l_storedFile = new RandomAccessFile(p_file.getPath(), "r");
				l_storedFile.seek(p_fileStartPosition);
				long l_size = l_storedFile.length();
				// The read length is capped at the bytes left in the file. With size 10000, start
				// 8192 and length 4096 it becomes 1808, and at start 10000 it is 0, which ends the
				// loop in compareFiles.
				if (p_length + p_fileStartPosition > l_size)
				{
					l_readLength = (int) (l_size - p_fileStartPosition);
				}
				l_storedFile.readFully(p_bytes, p_arrayPosition, l_readLength);
			}
			finally
			{
				if (l_storedFile != null)
				{
					try
					{
						l_storedFile.close();
					}
					catch (IOException l_ioe)
					{
					}
				}
			}
		}
		catch (IOException p_ioe)
		{
			// On an I/O error the error is logged and -1 is returned, so callers treat the
			// files as different.
			XSSLog.logException(47, "CommandLineVirusScanner:259", p_ioe);
			l_readLength = -1;
		}
		return l_readLength;
	}

}
