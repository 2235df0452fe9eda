package blackboard.platform.system.impl;

import blackboard.platform.system.SystemInformationService;

/**
 * System information on Solaris.
 */
public class SolarisSystemInformationService implements SystemInformationService
{
}
