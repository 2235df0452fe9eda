package blackboard.platform.ws;

import blackboard.platform.ipfilter.IpFilter;
import blackboard.util.IpFilterUtil;

import java.util.List;

/**
 * Checks whether a web service call may run, following the configuration in
 * WebserviceConfiguration.
 */
public class ValidationRules
{
  /**
   * Throws a WebserviceException unless the service exists, is active, does not block the operation
   * and accepts calls from the address.
   */
  public static void validateServiceCall(String webservice, String operation, String fromAddress, String transport,
      boolean isPluginCaller)
  {
    PerService service = WebserviceConfiguration.getService(webservice);
    // A missing service and an inactive one both give WSFW003.
    if (service == null || !service.active)
    {
      AxisHelpers.throwWSException("WSFW003", "Web service " + webservice + " is not available");
    }
    if (getRestriction(service, operation) == PerService.RestrictionType.Block)
    {
      AxisHelpers.throwWSException("WSFW004", "Operation " + webservice + "." + operation + " is blocked");
    }
    // Plugin callers skip only the address check; the block check still applies to them.
    if (!isPluginCaller && !isAllowed(fromAddress, service.ipFilters))
    {
      AxisHelpers.throwWSException("WSFW006", "Calls to " + webservice + " are not allowed from " + fromAddress);
    }
  }

  public static boolean isVendorProgramEnabled(String vendorId, String programId)
  {
    return WebserviceConfiguration.isClientEnabled(vendorId, programId);
  }

  /**
   * Whether the address of the current call is allowed for the client program on the current
   * service.
   */
  public static boolean isValidVendorSourceIP(String vendorId, String programId)
  {
    WebserviceContext ctx = WebserviceContext.getFromThread();
    PerService service = WebserviceConfiguration.getService(ctx.getWebservice());
    // Service and address come from the current thread's WebserviceContext; a service missing from
    // the configuration lets any address through.
    return service == null || isAllowed(ctx.getFromAddress(), service.getVendorFilters(vendorId, programId));
  }

  /**
   * False for operations only a tool may call.
   */
  public static boolean isServiceCallValidForUser(String webservice, String operation)
  {
    PerService service = WebserviceConfiguration.getService(webservice);
    // An unknown service is never valid for a user.
    return service != null && getRestriction(service, operation) != PerService.RestrictionType.AllowToolOnly;
  }

  private static PerService.RestrictionType getRestriction(PerService service, String operation)
  {
    PerService.RestrictionType type = null;
    if (service.restrictedOperations != null && operation != null)
    {
      type = service.restrictedOperations.get(operation);
    }
    // An unlisted or null operation takes defaultRestrict: with restrictedOperations {login:
    // Block} and a default of AllowToolOnly, logout gets AllowToolOnly.
    return (type != null) ? type : service.defaultRestrict;
  }

  private static boolean isAllowed(String address, List<IpFilter> filters)
  {
    // Null or empty filters let every address through.
    return filters == null || filters.isEmpty() || IpFilterUtil.isAllowed(address, filters);
  }
}
