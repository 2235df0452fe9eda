package com.bridelin.common.api;

import com.bridelin.common.VirusScanResultImpl;
import com.bridelin.storageServer.api.Parameters;

import java.io.File;

/**
 * A CommandLineVirusScanner that never lets the utility touch the stored file: scan() writes
 * two unfiltered (decoded) temporary copies of it into the configured copying directory
 * (Bridelin.VirusScan.CopyingCommandLineDirectory), runs the utility on one of them and keeps
 * the other as the reference, so processExitCode() can judge the result by comparing
 * getNonScannedTempCopy() with getScannedTempCopy().
 * <p>
 * The reference copy is always removed after the scan. The scanned copy is kept only when the
 * result hands it on as the fixed file.
 */
abstract public class FilterCommandLineVirusScanner extends CommandLineVirusScanner
{
	public VirusScanResult scan(VirusScanFile p_file) throws PlugInException
	{
		// Checked first, so nothing is created in the copying directory for a null file.
		if (p_file == null)
			throw new PlugInException("FilterCommandLineVirusScanner:25 - the file to be scanned is null");

		String l_dirName = Parameters.getCopyingCommandLineVirusScannerDirectory();
		if (l_dirName == null || l_dirName.equals(""))
			throw new PlugInException("FilterCommandLineVirusScanner:29 - no directory is set for the virus scan copies");
		File l_dir = new File(l_dirName);
		// An existing directory is used as it is; otherwise it is created with any missing
		// parents.
		if (!l_dir.isDirectory() && !l_dir.mkdirs())
			throw new PlugInException("FilterCommandLineVirusScanner:32 - cannot create the directory " + l_dirName);

		// Thread id and time keep copies of simultaneous scans apart.
		String l_baseName = "vscan" + Thread.currentThread().getId() + "_" + System.currentTimeMillis();
		File l_nonScanned = null;
		File l_scanned = null;
		VirusScanResult l_result = null;
		try
		{
			// The reference copy is made before the scanned copy, so the utility never sees the
			// reference.
			l_nonScanned = p_file.makeFilteredCopy(l_dir, l_baseName + ".orig");
			l_scanned = p_file.makeFilteredCopy(l_dir, l_baseName + ".scan");
			// The thread-local values let processExitCode, which runs inside super.scan, find this
			// thread's copies.
			m_nonScannedTempCopy.set(l_nonScanned);
			m_scannedTempCopy.set(l_scanned);
			l_result = super.scan((VirusScanFile) l_scanned);
			return l_result;
		}
		finally
		{
			// Cleared before the files are deleted, so a later scan in this thread never sees
			// stale copies.
			m_nonScannedTempCopy.remove();
			m_scannedTempCopy.remove();
			if (l_nonScanned != null)
				l_nonScanned.delete();
			// If the scan threw, l_result is null and the scanned copy is deleted as well.
			if (l_scanned != null && l_scanned.exists() && !isFixedWithFile(l_result, l_scanned))
				l_scanned.delete();
		}
	}

	/**
	 * @return the unscanned reference copy of the file being scanned by this thread
	 */
	protected File getNonScannedTempCopy()
	{
		return m_nonScannedTempCopy.get();
	}

	/**
	 * @return the copy the utility scanned (and may have fixed or removed) in this thread
	 */
	protected File getScannedTempCopy()
	{
		return m_scannedTempCopy.get();
	}

	private static boolean isFixedWithFile(VirusScanResult p_result, File p_file)
	{
		// Only a VirusScanResultImpl whose new file is this very copy keeps the copy alive.
		return p_result instanceof VirusScanResultImpl
			&& p_file.equals(((VirusScanResultImpl) p_result).m_newFile);
	}

	/**
	 * Per thread rather than per instance field, so one scanner can serve simultaneous scans.
	 */
	private final ThreadLocal<File> m_nonScannedTempCopy = new ThreadLocal<File>();
	private final ThreadLocal<File> m_scannedTempCopy = new ThreadLocal<File>();
}
