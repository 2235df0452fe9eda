package blackboard.platform.gate;

import blackboard.persist.Id;

/**
 * OverviewModule allows for Plugins to define the modules that are available on
 * the overview screen for the end-user.
 * 
 */
public interface OverviewModule {
   /**
    * Get the OverviewModuleProfile for the module, which contains metadata about
    * the module.
    * 
    * @return OverviewModuleProfile
    */
   public OverviewModuleProfile getOverviewModuleProfile();

   /**
    * Get the OverviewModuleRenderingInfo associated with this module, which
    * configures the javascript renderer for the module.
    * 
    * @return OvervewModuleRenderingInfo
    */
   public OverviewModuleRenderingInfo getRenderingInfo();

   /**
    * Get the intended position of the module, if there is one.
    * 
    * @return the intended position for this module.
    */
   public OverviewModuleProfile.ModulePosition getPosition();

   /**
    * Determine if the overview module is available for the specified user.
    * 
    * @return true if this OverviewModule is available to the user.
    */
   public boolean isAvailable(Id userId);

   /**
    * Determine if the overview module is mandatory.
    * 
    * @return true if this OverviewModule is mandatory.
    */
   public boolean isMandatory();

  // Allow modules to setup needed variables
  public void setupOverviewPage();
}
