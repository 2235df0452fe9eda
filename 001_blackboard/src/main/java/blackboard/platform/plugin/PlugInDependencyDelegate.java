package blackboard.platform.plugin;

import blackboard.platform.depend.Dependency;
import blackboard.platform.depend.DependencyException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Answers dependency questions between installed Building Blocks, from the dependencies their
 * manifests declare (group = vendor id, artifact id = handle).
 */
public class PlugInDependencyDelegate
{
  private final PlugInManager _mgr;

  public PlugInDependencyDelegate(PlugInManager mgr)
  {
    _mgr = mgr;
  }

  private static List<Dependency> dependenciesOf(PlugIn plugIn)
  {
    PlugInManifest manifest = plugIn.getManifest();
    // A Building Block without a manifest depends on nothing.
    return (manifest == null) ? new ArrayList<Dependency>() : manifest.getDependencies();
  }

  private static boolean dependsOn(PlugIn dependent, PlugIn target, boolean nonOptionalOnly)
  {
    for (Dependency d : dependenciesOf(dependent))
    {
      // Matches on vendor id and handle alone.
      if (d.getGroup().equals(target.getVendorId()) && d.getArtifactId().equals(target.getHandle())
          && !(nonOptionalOnly && d.isOptional()))
      {
        return true;
      }
    }
    return false;
  }

  /** @return the installed Building Blocks that depend on the given one */
  public List<PlugIn> getDependentPlugins(PlugIn plugIn) throws DependencyException
  {
    List<PlugIn> result = new ArrayList<PlugIn>();
    // Scans every installed Building Block and finds direct dependents only, not transitive ones.
    for (PlugIn other : _mgr.getPlugIns())
    {
      if (dependsOn(other, plugIn, false))
      {
        result.add(other);
      }
    }
    return result;
  }

  /** @return the installed Building Blocks that cannot work without the given one */
  public List<PlugIn> getNonOptionalDependents(PlugIn plugIn) throws DependencyException
  {
    List<PlugIn> result = new ArrayList<PlugIn>();
    for (PlugIn other : _mgr.getPlugIns())
    {
      if (dependsOn(other, plugIn, true))
      {
        result.add(other);
      }
    }
    return result;
  }

  /**
   * @return the installed Building Blocks the given one depends on directly
   * @throws DependencyException if a non-optional dependency is not installed
   */
  public List<PlugIn> getPluginDependencies(PlugIn plugIn) throws DependencyException
  {
    List<PlugIn> result = new ArrayList<PlugIn>();
    for (Dependency d : dependenciesOf(plugIn))
    {
      PlugIn dep = _mgr.getPlugIn(d.getGroup(), d.getArtifactId());
      // A missing optional dependency is left out without error.
      if (dep != null)
      {
        result.add(dep);
      }
      else if (!d.isOptional())
      {
        throw new DependencyException("Missing dependency " + d.getGroup() + "-" + d.getArtifactId() + " of "
                                      + plugIn.getUniqueHandle());
      }
    }
    return result;
  }

  /**
   * @return the Building Block and everything it depends on, transitively, dependencies before
   *         their dependents
   * @throws DependencyException on a missing dependency or a cycle
   */
  public List<PlugIn> getDependencyGraphForPlugin(PlugIn plugIn) throws DependencyException
  {
    Set<String> done = new LinkedHashSet<String>();
    List<PlugIn> ordered = new ArrayList<PlugIn>();
    // inProgress holds the current path and done holds finished Building Blocks.
    visit(plugIn, done, new LinkedHashSet<String>(), ordered);
    return ordered;
  }

  private void visit(PlugIn plugIn, Set<String> done, Set<String> inProgress, List<PlugIn> ordered)
    throws DependencyException
  {
    String key = plugIn.getUniqueHandle();
    // Finished Building Blocks are skipped, so shared dependencies appear once. For A→B, A→C and
    // B→C the order is C, B, A.
    if (done.contains(key))
    {
      return;
    }
    // Reaching a key that is already on the current path means a cycle.
    if (!inProgress.add(key))
    {
      throw new DependencyException("Dependency cycle through " + key);
    }
    for (PlugIn dep : getPluginDependencies(plugIn))
    {
      visit(dep, done, inProgress, ordered);
    }
    // Removed after its dependencies so another path can reach it again without being reported as
    // a cycle.
    inProgress.remove(key);
    done.add(key);
    ordered.add(plugIn);
  }

  /**
   * @param version the version required; the installed Building Block must be at least that version
   */
  public List<PlugIn> getDependencyGraphForPlugin(String vendor, String handle, String version)
    throws DependencyException
  {
    PlugIn plugIn = _mgr.getPlugIn(vendor, handle);
    if (plugIn == null)
    {
      throw new DependencyException("Building Block not installed: " + PlugIn.getUniqueHandle(vendor, handle));
    }
    try
    {
      // The check is skipped for a blank required version or an unknown installed version. An
      // equal version passes.
      if (version != null && version.length() > 0 && plugIn.getVersion() != null
          && plugIn.getVersion().compareTo(Version.parse(version)) < 0)
      {
        throw new DependencyException("Installed " + plugIn.getUniqueHandle() + " is older than " + version);
      }
    }
    catch (VersionException e)
    {
      // Version.parse failing on the required string is reported as a dependency error.
      throw new DependencyException("Invalid version " + version, e);
    }
    return getDependencyGraphForPlugin(plugIn);
  }
}
