package blackboard.platform.soap.service.impl;

import blackboard.platform.soap.ServerResponse;
import blackboard.platform.soap.service.BbSoapClientService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * Runs requests in this server: the static method of the server utility named by the request is
 * called with the request's String arguments.
 */
public class BbSoapClientServiceImpl implements BbSoapClientService
{
  private static final String SERVER_UTILITY = "ServerUtility";

  public ServerResponse processRequest(String serverUtilityClass, Object request) throws Exception
  {
    Class<?> reqClass = request.getClass();
    // The request is read only through reflection, so its class needs public getMethodName() and
    // getArguments() methods.
    String methodName = (String) reqClass.getMethod("getMethodName").invoke(request);
    List<?> args = (List<?>) reqClass.getMethod("getArguments").invoke(request);

    String className = serverUtilityClass;
    if (className == null)
    {
      // A request in package a.b without a named class is sent to a.b.ServerUtility.
      className = reqClass.getPackage().getName() + "." + SERVER_UTILITY;
    }
    // The request's own class loader is used, so a server utility visible only to it still
    // resolves.
    Class<?> server = Class.forName(className, true, reqClass.getClassLoader());

    Class<?>[] types = new Class<?>[args.size()];
    // Every parameter is typed String: two arguments find only method(String, String).
    Arrays.fill(types, String.class);
    Method method = server.getMethod(methodName, types);
    try
    {
      // The null target means the server method must be static.
      return new ServerResponse(method.invoke(null, args.toArray()));
    }
    catch (InvocationTargetException e)
    {
      // the server method's own exception reaches the caller unwrapped
      Throwable cause = e.getCause();
      if (cause instanceof Exception)
      {
        throw (Exception) cause;
      }
      // An Error thrown by the server method stays wrapped.
      throw e;
    }
  }
}
