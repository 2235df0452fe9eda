package blackboard.platform.plugin;

import blackboard.platform.depend.Dependency;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * What a Building Block's manifest declares beyond its identity: its web context path, whether it
 * is mandatory, the packages it exports, the Building Blocks it depends on and the entitlements
 * its tickets need.
 */
public class PlugInManifest
{
  private String _contextPath;
  private boolean _mandatory;
  private boolean _associatedSchema;
  private boolean _requiresBeanInfo;
  /**
   * These defaults are immutable empty lists, so the setters replace them rather than adding to
   * them.
   */
  private List<String> _providedPackages = Collections.emptyList();
  private final List<Dependency> _dependencies = new ArrayList<Dependency>();
  private Collection<String> _requiredTicketEntitlements = Collections.emptyList();

  public String getContextPath() { return _contextPath; }
  public void setContextPath(String contextPath) { _contextPath = contextPath; }
  public boolean isMandatory() { return _mandatory; }
  public void setMandatory(boolean mandatory) { _mandatory = mandatory; }
  /** @return whether the Building Block installs its own database schema */
  public boolean isAssociatedSchema() { return _associatedSchema; }
  public void setAssociatedSchema(boolean associatedSchema) { _associatedSchema = associatedSchema; }
  public boolean isRequiresBeanInfo() { return _requiresBeanInfo; }

  /** A null value keeps the default (false). */
  public void setRequiresBeanInfo(Boolean requiresBeanInfo)
  {
    _requiresBeanInfo = (requiresBeanInfo != null) && requiresBeanInfo.booleanValue();
  }

  public List<String> getProvidedPackages() { return _providedPackages; }

  public void setProvidedPackages(List<String> packages)
  {
    // Null becomes an empty list. Otherwise the list is stored as given, not copied, so the
    // caller's later changes show through.
    _providedPackages = (packages == null) ? Collections.<String>emptyList() : packages;
  }

  /** @return the (modifiable) list of dependencies on other Building Blocks */
  public List<Dependency> getDependencies() { return _dependencies; }

  public Collection<String> getRequiredTicketEntitlements() { return _requiredTicketEntitlements; }

  public void setRequiredTicketEntitlements(Collection<String> entitlements)
  {
    // Null becomes an empty collection. Otherwise the collection is stored as given, not copied.
    _requiredTicketEntitlements = (entitlements == null) ? Collections.<String>emptyList() : entitlements;
  }
}
