package blackboard.platform.impl.services.task;

import blackboard.platform.config.ConfigurationServiceFactory;

/**
 * Decides where back-end tasks run: only on servers configured as back-end processors
 * (setting "bbconfig.backend.processor", true when unset).
 */
public class BackendProcessUtil
{
  public static final String BACKEND_PROCESSOR_PROPERTY = "bbconfig.backend.processor";

  /** @return whether this server runs back-end tasks */
  public static boolean isBackendProcessor()
  {
    String value = ConfigurationServiceFactory.getInstance().getBbProperty(BACKEND_PROCESSOR_PROPERTY, "true");
    // trim() lets a value with surrounding spaces still count; any value other than "true",
    // ignoring case, turns back-end tasks off on this server.
    return Boolean.parseBoolean(value.trim());
  }

  /** @return whether the task class is marked {@link BackendProcess} */
  public static boolean isBackendProcess(Class<?> taskClass)
  {
    return taskClass != null && taskClass.isAnnotationPresent(BackendProcess.class);
  }
}
