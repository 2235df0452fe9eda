// Stand-in for com.starla.smb.server.DiskInterface of the com.starla SMB/CIFS server library (served by no registry):
// the disk driver behind a disk share; the server calls it for each file request.
package com.starla.smb.server;

import com.starla.smb.info.FileInfo;
import com.starla.smb.info.VolumeInfo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;

public interface DiskInterface
{
	public DeviceContext createContext(Hashtable p_args) throws DeviceContextException;
	public void treeOpened(SMBSrvSession p_sess, TreeConnection p_tree);
	public void treeClosed(SMBSrvSession p_sess, TreeConnection p_tree);
	public boolean isReadOnly(SMBSrvSession p_sess, DeviceContext p_ctx) throws IOException;
	public int fileExists(SMBSrvSession p_sess, TreeConnection p_tree, String p_name);
	public boolean checkDirectory(SMBSrvSession p_sess, TreeConnection p_tree, String p_dir) throws IOException;
	public boolean isDirectory(SMBSrvSession p_sess, TreeConnection p_tree, String p_dir) throws IOException;
	public FileInfo getFileInformation(SMBSrvSession p_sess, TreeConnection p_tree, String p_name) throws IOException;
	public void setFileInformation(SMBSrvSession p_sess, TreeConnection p_tree, String p_name, FileInfo p_info)
		throws IOException;
	public void getDiskInformation(SMBSrvSession p_sess, TreeConnection p_tree, SrvDiskInfo p_info) throws IOException;
	public VolumeInfo getVolumeInformation(SMBSrvSession p_sess, TreeConnection p_tree);
	public SearchContext startSearch(SMBSrvSession p_sess, TreeConnection p_tree, String p_path, int p_attrib)
		throws FileNotFoundException;
	public NetworkFile openFile(SMBSrvSession p_sess, TreeConnection p_tree, FileOpenParams p_params) throws IOException;
	public NetworkFile openDirectory(SMBSrvSession p_sess, TreeConnection p_tree, String p_name, NetworkFile p_root,
		int p_mode) throws IOException;
	public NetworkFile createFile(SMBSrvSession p_sess, TreeConnection p_tree, FileOpenParams p_params)
		throws IOException;
	public void createDirectory(SMBSrvSession p_sess, TreeConnection p_tree, String p_dir) throws IOException;
	public int readFile(SMBSrvSession p_sess, TreeConnection p_tree, NetworkFile p_file, byte[] p_buf, int p_bufPos,
		int p_len, long p_filePos) throws IOException;
	public int writeFile(SMBSrvSession p_sess, TreeConnection p_tree, NetworkFile p_file, byte[] p_buf, int p_bufPos,
		int p_len, long p_filePos) throws IOException;
	public long seekFile(SMBSrvSession p_sess, TreeConnection p_tree, NetworkFile p_file, long p_pos, int p_type)
		throws IOException;
	public void flushFile(SMBSrvSession p_sess, TreeConnection p_tree, NetworkFile p_file) throws IOException;
	public void truncateFile(SMBSrvSession p_sess, TreeConnection p_tree, NetworkFile p_file, long p_size)
		throws IOException;
	public void closeFile(SMBSrvSession p_sess, TreeConnection p_tree, NetworkFile p_file) throws IOException;
	public void renameFile(SMBSrvSession p_sess, TreeConnection p_tree, String p_old, String p_new) throws IOException;
	public void deleteFile(SMBSrvSession p_sess, TreeConnection p_tree, String p_name) throws IOException;
	public void deleteDirectory(SMBSrvSession p_sess, TreeConnection p_tree, String p_dir) throws IOException;
}
