package blackboard.platform.ws;

import blackboard.persist.Id;
import blackboard.platform.ipfilter.IpFilter;
import blackboard.platform.log.LogService;

import java.security.Permissions;
import java.util.Hashtable;
import java.util.List;

/**
 * Simple structure representing data for a service
 */
public class PerService
{
  /**
   * Every field apart from the vendor filter map is public and is read and written without
   * locking.
   */
  public String name;
  public boolean active;
  
  public List<OperationIdentifier> allOperations;
  
  /** The restriction of each specifically restricted operation, by name. */
  public Hashtable<String, RestrictionType> restrictedOperations;
  /** The restriction for operations in the service that aren't specifically restricted. */
  public RestrictionType defaultRestrict;
 
  /** What IP filters are there for this service, world-wide, or for all clients */
  public List<IpFilter> ipFilters;
  
  //When this webservice is created or edited (lazy), were any of the operations discoverable?
  public boolean isDiscoverable;
  
  public Permissions permissions;

  public enum LogType { None, Common, Individual }
  //What type of logging available for this webservice & operations
  public LogType logging;
  
  public LogService.Verbosity verbosity;
  
  /** What IP filters are there for this service by vendor/program client */
  private Hashtable<ClientProgramKey, List<IpFilter>> vendorFilters = null;
  
  /**
   * Returns null both when no vendor filters were ever added and when none match this pair. The
   * lookup key is trimmed and case-insensitive.
   */
  public synchronized List<IpFilter> getVendorFilters(String clientVendorId, String clientProgramId)
  {
    if (vendorFilters == null) return null;
    ClientProgramKey key = new ClientProgramKey(clientVendorId, clientProgramId);
    return vendorFilters.get(key);
  }
  
  /**
   * Replaces any list stored earlier for the same normalized pair. The map is created on first
   * use, under this object's lock.
   */
  public synchronized void addVendorFilter(String clientVendorId, String clientProgramId, List<IpFilter> filters)
  {
    if (vendorFilters == null)
      vendorFilters = new Hashtable<ClientProgramKey, List<IpFilter>>();
    ClientProgramKey key = new ClientProgramKey(clientVendorId, clientProgramId);
    vendorFilters.put(key, filters);
  }
  
  public static enum RestrictionType { Block, AllowAny, AllowDefault, AllowToolOnly }
  
  public ClassLoader classloader;
  
  public String pathToJar;
  private Id id; //for db persistence
  
  private String description;
  
  public String getDescription()
  {
    // Never returns null; an unset description reads as an empty string.
    if (description == null) return "";
    return description;
  }
  
  public void setDescription(String descr)
  {
    this.description = descr;
  }
  
  public String wsdlUrlOverride;
  
  private AxisControlInterface controller;

  public boolean isDeleteable = false; //defaults to false

  public String serviceName; //name used in Axis to represent this service
  
  /* practically speaking this could be subclass, but the thinking is that it will be simpler to 
     manage this way
   */
  public String ltiVersion;
  public String ltiName;
  public String ltiNamespace;
  
  public void setController(AxisControlInterface cont) { controller = cont; }
  public AxisControlInterface getController() { return controller; }
  
  public Id getId() { return id; }
  public void setId(Id i) { id = i; }
  
  /**
   * name and serviceName are separate fields. getServiceName returns the name used in Axis.
   */
  public String getName() { return name; }
  public String getServiceName() { return serviceName; }
}
