package blackboard.platform.system;

/**
 * Operating-system specific information for command-line tools; one implementation per supported
 * OS, chosen by {@link SystemInformationServiceFactory}.
 */
public interface SystemInformationService
{
}
