// Stand-in for com.starla.smb.server.SMBSrvFileInfo of the com.starla SMB/CIFS server library (served by no registry):
// the file information the server fills for search results.
package com.starla.smb.server;

import com.starla.smb.info.FileInfo;

public class SMBSrvFileInfo extends FileInfo
{
}
