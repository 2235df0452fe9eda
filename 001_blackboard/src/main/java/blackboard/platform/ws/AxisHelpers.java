package blackboard.platform.ws;

import blackboard.data.course.Course;
import blackboard.data.course.Group;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.impl.ContextImpl;
import blackboard.platform.proxytool.ProxyToolManagerFactory;
import blackboard.platform.proxytool.ProxyToolUtil;
import blackboard.platform.proxytool.dao.ProxyTool;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.ws.anns.AuthenticatedMethod;
import blackboard.platform.ws.anns.ParameterSignifiesCourse;
import blackboard.platform.ws.anns.ParameterSignifiesGroup;
import blackboard.util.StringUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

/**
 * Methods that help handle Axis-specific tasks for the webservice environment 
 */
public class AxisHelpers
{
  private static final WebserviceLogger LOG = WebserviceLogger.getInstance();
  
  /**
   * Save the details of the current request on the thread.
   * 
   * @return always true
   */
  public static boolean saveContext(String webservice, String operation, String fromAddress, 
                                    String transport, String toAddress)
  {
    WebserviceContext.saveOnThread(webservice, operation, fromAddress, transport, toAddress);    
    // The result is always true and carries no information. The thread-bound WebserviceContext is
    // the real output.
    return true;
  }
  
  /**
   * Validate that we should receive the webservice request for this method
   */
  public static void logAndValidateMethodCallBefore(Method m, Object[] args, boolean isPluginCaller)
  {
    try
    {
      String externalUserId = null;
      String externalCourseId = null;
      String externalGroupId = null;
          
      String loginType = null;

      // saveContext must already have run on this same thread for the current request.
      WebserviceContext wsContext = WebserviceContext.getFromThread();

      // Runs for every call, authenticated or not, and before any session check.
      ValidationRules.validateServiceCall(wsContext.getWebservice(), wsContext.getOperation(), 
                                          wsContext.getFromAddress(), wsContext.getTransport(), 
                                          isPluginCaller);
  
      // Null when the method lacks @AuthenticatedMethod. Then no session is required and no
      // entitlements are checked.
      AuthenticatedMethod authenticatedMethod = m.getAnnotation(AuthenticatedMethod.class);
        
      // check for a course or group parameter
      Annotation[][] parameterAnnotations = m.getParameterAnnotations();

      // argIndex advances once per parameter, annotated or not, so it stays aligned with args. A
      // parameter marked as course or group must hold a String. When several parameters carry the
      // same mark, the last one wins.
      int argIndex = 0;
      for (Annotation[] annotations : parameterAnnotations)
      {
        for (Annotation annotation : annotations)
        {
          if (annotation instanceof ParameterSignifiesCourse)
          {
            if (args != null)
            {
              externalCourseId = (String)args[argIndex];
            }
          }
          if (annotation instanceof ParameterSignifiesGroup)
          {
            if (args != null)
            {
              externalGroupId = (String)args[argIndex];
            }
          }
        }
        argIndex++;
      }

      // Falls back to a CourseIdVO argument only when no marked parameter gave a non-empty course
      // id. With several CourseIdVO arguments, the last one wins.
      if (StringUtil.isEmpty(externalCourseId))
      {
        for (int i=0; args != null && i < args.length; i++)
        {
          if (args[i] instanceof CourseIdVO)
          {
            CourseIdVO cid = (CourseIdVO)args[i];
            if (cid != null)
            {
              externalCourseId = cid.getExternalId();
            }
          }
        }
      }
  
      // Check if the session is valid if one was passed
      SessionVO session = WebserviceContext.getFromThread().getSession();
      // Any session supplied is validated, even for methods without @AuthenticatedMethod. A bad
      // signature or an expired session fails with WSFW001.
      if (session != null)
      {
        boolean valid = session.validate();
        if (!valid)
        {
          throwWSException("WSFW001", "Invalid session:" + session.getUniqueId());
        }
      }
      
      if (authenticatedMethod != null)
      {
        
        // An @AuthenticatedMethod always needs a session.
        if (session == null)
        {
          throwWSException("WSFW001", "Invalid session - none specified");
        } else
        {
          // A user name of the form LTIRAW:<guid> with no vendor id marks a proxy tool. For
          // "LTIRAW:abc" the guid is "abc", and the tool logs in with the session's password.
          if (session.getClientVendorId() == null && 
              session.getUserName() != null && 
              session.getUserName().startsWith("LTIRAW:"))
          {
            String guid = session.getUserName().substring("LTIRAW:".length());
            
            //we are proxying for a tool
            ProxyTool pt = ProxyToolManagerFactory.getInstance().loadToolByGuid(guid);
            if (pt == null)
            {
              throwWSException("WSFW013", "Invalid proxy tool: " + guid);
            } else
            {
              String rc = ProxyToolUtil.getInstance().loginTool(pt.getWsClientId(), session.getPassword(), session);
              // Only these two result codes reject the call; any other result lets it go on.
              if (StringUtil.isEqual(rc, "WSFW011"))
              {
                throwWSException("WSFW011", "Proxy Tool is not currently available");
              } else if (StringUtil.isEqual(rc, "WSFW014"))
              {
                throwWSException("WSFW014", "Invalid password for proxy tool " + pt.getOurGuid());
              }
            }
          }

          // If our session is valid let's look first to see if we have the
          // right vendor & program information.  If we have a valid authenticated 
          // user we'll continue and ensure they have the proper entitlements
          String vendor = session.getClientVendorId();
          String program = session.getClientProgramId();

          // Vendor and program are taken from the session only after the proxy tool login above,
          // which is handed that session.
          boolean valid = ValidationRules.isVendorProgramEnabled(vendor, program);
          if (!valid)
          {
            throwWSException("WSFW002", "Client program " + vendor + "." + program + " is not available.");
          }
          
          valid = ValidationRules.isValidVendorSourceIP(vendor, program);
          if (!valid)
          {
            throwWSException("WSFW002", "Invalid sourceIP for client program " + vendor + "." + program);
          }
          // Unknown clients are rejected only when the configuration disallows them and both
          // vendor and program are set.
          if (!WebserviceConfiguration.getAllowUnknownClients() && vendor != null && program != null
              && WebserviceConfiguration.getClientByName(vendor, program) == null)
          {
            throwWSException("WSFW010", "Unknown client programs are not allowed");
          }

          externalUserId = session.getUserId();
          loginType = session.getLoginType();

          // users can't call setAuthenticationInfo or other methods that are strictly for tools (like the old-style reporting
          // or LMS modules.
          if (loginType != null && loginType.equals("U"))
          {
            String webservice = wsContext.getWebservice();
            String operation = wsContext.getOperation();
            valid = ValidationRules.isServiceCallValidForUser(webservice, operation);
            if (!valid)
            {
              throwWSException("WSFW005", "Attempt to use a tool-only method (" + webservice + "." + operation + ") when authenticated as a user");
            }
          }
        }
      }            

      // setup context for user and course ID's
      Context ctx = ContextManagerFactory.getInstance().getContext();
      if (ctx instanceof ContextImpl)
      {
        ContextImpl context = (ContextImpl)ctx;
        // Failures while setting ids or flags are logged, not rethrown. The call goes on with
        // whatever context was set before the failure.
        try
        {
          //NOTE: we are trying to override primed user's info here!
          if (externalUserId != null)
          {
            context.hasUserContext();
            context.setUserId(Id.generateId(User.DATA_TYPE, externalUserId));
          }

          if (StringUtil.notEmpty(externalCourseId))
          {
            context.setCourseId(Id.generateId(Course.DATA_TYPE, externalCourseId));
          }
          if (StringUtil.notEmpty(externalGroupId))
          {
            context.setGroupId(Id.generateId(Group.DATA_TYPE, externalGroupId));
          }

          //if we don't have user info and the login type is set to tool then we have to use tool entitlements
          if (!context.hasUserContext() && loginType != null && loginType.equals("T"))
          {
            WebserviceContext.saveUseToolEntitlements(true);
          }

          //this is a specific addition for "singleSignOn" which will create a session
          //and then return a ticket (which we will accept as valid).  IF this is from a ticket
          //then we will defer to the ticket entitlements
          if (session != null && session.isCreatedFromTicket())
          {
            WebserviceContext.saveUseTicketEntitlements(true);
          }
        } catch (Exception e)
        {
          LOG.logError("Failed to setup context for operation", e);
        }
        
        // Entitlements are checked only after user, course and group are placed on the context. A
        // null list checks nothing.
        if(authenticatedMethod != null && authenticatedMethod.checkEntitlement())
        {
          String[] ents = authenticatedMethod.entitlements();
          if(ents != null)
          {
            for(String ent : ents)
            {
              SecurityUtil.checkEntitlement(ent);
            }
          }
        }
      } else
      {
        LOG.logError("Context isn't a ContextImpl... cannot continue");
      }
    } finally
    {
      // The finally block only logs. Every WebserviceException thrown above still reaches the
      // caller.
      LOG.logDebug("before method");
    }
  }
  
  public static void logAfterMethodCall(Method m, Object[] args, Object result, Throwable e)
  {
    // Clears the entitlement-mode flags that logAndValidateMethodCallBefore may have set, so they
    // do not carry into a later call, and ends the call's context once its outcome is logged.
    WebserviceContext.saveUseToolEntitlements(false);
    WebserviceContext.saveUseTicketEntitlements(false);
    if (e == null)
    {
      LOG.logInfo("Succeeded");
    } else
    {
      LOG.logInfo("Failed (" + e.getClass().getName() + ":" + e.getMessage() + ")");
    }
    WebserviceContext.removeFromThread();
  }
  
  public static void throwWSException(String code, String message)
  {
    throwWSException(code, message, null);
  }
  
  /**
   * Never returns normally. Callers that carry on after a failed check rely on this.
   * WebserviceException needs no throws clause, so it is unchecked.
   */
  public static void throwWSException(String code, String message, Throwable t)
  {
    if (t != null)
    {
      throw new WebserviceException(code, message, t);
    } else
    {
      throw new WebserviceException(code, message);
    }
  }
}
