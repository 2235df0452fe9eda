package blackboard.platform.system.impl;

import blackboard.platform.system.SystemInformationService;

/**
 * System information on Linux.
 */
public class LinuxSystemInformationService implements SystemInformationService
{
}
