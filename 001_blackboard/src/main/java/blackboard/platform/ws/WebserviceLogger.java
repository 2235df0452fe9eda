package blackboard.platform.ws;

import blackboard.platform.log.LogServiceFactory;

/**
 * Logs web service activity, prefixed with the service and operation of the current call.
 */
public class WebserviceLogger
{
  private static final WebserviceLogger INSTANCE = new WebserviceLogger();

  public static WebserviceLogger getInstance()
  {
    return INSTANCE;
  }

  private static String prefix(String message)
  {
    WebserviceContext ctx = WebserviceContext.getFromThread();
    // Outside a call the message is logged unchanged.
    if (ctx == null)
    {
      return message;
    }
    // Example: service "Context", operation "login" and from-address "host" give "[Context.login
    // from host] message".
    return "[" + ctx.getWebservice() + "." + ctx.getOperation() + " from " + ctx.getFromAddress() + "] " + message;
  }

  public void logDebug(String message)
  {
    LogServiceFactory.getInstance().logDebug(prefix(message));
  }

  public void logInfo(String message)
  {
    LogServiceFactory.getInstance().logInfo(prefix(message));
  }

  public void logError(String message)
  {
    LogServiceFactory.getInstance().logError(prefix(message));
  }

  public void logError(String message, Throwable t)
  {
    LogServiceFactory.getInstance().logError(prefix(message), t);
  }
}
