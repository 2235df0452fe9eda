package blackboard.platform.gate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A simple class that allows the Tool to declare its administrative profile.
 * 
 */
public class ToolAdministrativeProfile {
  protected final boolean _controllable;
  protected String _description;
  
  /**
   * Created lazily on first add, so a profile with no hosts holds no list.
   */
  private List<String> _trustedHosts = null;
  
  public ToolAdministrativeProfile(boolean controllable, String description) {
    _controllable = controllable;
    _description = description;
  }

  /**
   * @return true of the tool is controllable by administer tool
   */
  public boolean isControllable() {
    return _controllable;
  }

  /**
   * @return the tool's description
   */
  public String getDescription() {
    return _description;
  }

  /**
   * Sets the tool's description
   * 
   * @param description
   */
  public void setDescription(final String description) {
    _description = description;
  }
  
  /**
   * Adds a trusted host to the collection of trusted hosts for this tool.
   * 
   * @param trustedHost A host to add to the collection of trusted hosts.
   */
  public void addTrustedHost(String trustedHost) {
    if(_trustedHosts == null)
      _trustedHosts = new ArrayList<String>();
    
    // No duplicate or null check; the same host can appear twice.
    _trustedHosts.add(trustedHost);
  }
  
  /**
   * Gets the host collection for this tool.
   * 
   * @return A collection of string hosts that are identified by the tool developer as 
   *         "trusted".  Empty if no trusted hosts were provided by the plug-in designer.
   */
  public List<String> getTrustedHosts() {
    if(_trustedHosts != null) {
      // Returns the internal list itself, so callers can change it; the empty case returns an
      // immutable list.
      return _trustedHosts;
    }
    else {
      return Collections.emptyList();
    }
  }
 
  
}
