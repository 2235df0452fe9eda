package blackboard.platform.system.impl;

import blackboard.platform.system.SystemInformationService;

/**
 * System information on Windows.
 */
public class WindowsSystemInformationService implements SystemInformationService
{
}
