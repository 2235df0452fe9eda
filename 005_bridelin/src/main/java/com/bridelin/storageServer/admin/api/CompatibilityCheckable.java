package com.bridelin.storageServer.admin.api;

/** Interface utilized by other client interfaces to determine if this client interface is
 * compatible with the WFS server you want.
 *
 */
public interface CompatibilityCheckable {

/**
* Does the current version satisfy the parameters.
* Versions are given as dotted version numbers:
* Major.Minor.Bugfix.Build, e.g. 1.7.0.17
*
* @return iff the requested client interface supports all the functionality in the provided parameters
*/
    public boolean checkWfsVersionCompatibility(int p_clientInterfaceMajor, int p_clientInterfaceMinor, int p_clientInterfaceBug, int p_clientInterfaceBuild);

}
