package blackboard.platform.updates;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.PackageDef;
import blackboard.platform.plugin.PackageInstaller;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInManager;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.platform.queue.BaseQueuedOperation;
import blackboard.platform.queue.data.QueueTask;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;

import java.io.File;

/*
 * Queued operation that installs a downloaded product update package
 */
public class ProductUpdateCenterCheckQueuedOperation extends BaseQueuedOperation
{

  /**
   * The queue uses this code to match stored tasks to this operation, so createTask and
   * getTypeCode must stay equal.
   */
  private static final String TYPE_CODE = "productUpdateCenterCheckOperation";
  private static final String BUNDLE_NAME = "product_update_center";

	/* (non-Javadoc)
	 * @see blackboard.platform.queue.QueuedOperation#getTypeCode()
	 */
	@Override
	public String getTypeCode() {
	  return TYPE_CODE;
	}

	/* (non-Javadoc)
	 * @see blackboard.platform.queue.QueuedOperation#getDisplayName()
	 */
	@Override
	public String getDisplayName() {
	  BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle(BUNDLE_NAME);
	  return bundle.getString("puc.check.task.name");
	}

	/* (non-Javadoc)
	 * @see blackboard.platform.queue.QueuedOperation#execute()
	 */
	@Override
	public String execute() {
	  
        try {
            File sharedContentDir = ConfigurationServiceFactory.getInstance().getSharedContentDir();
	  	    String filePath = sharedContentDir.getAbsolutePath();
	        // Adds a separator only when the path lacks one. For example "/shared" becomes
	        // "/shared/" and then "/shared/pkg.bbpm".
	        if(!filePath.endsWith(File.separator)) {
	            filePath = filePath.concat(File.separator);
	            
	        }
            // The task argument is appended as given, relative to the shared content directory. A
            // null argument becomes the text "null", which names a missing file and so ends as
            // incomplete.
            filePath = filePath.concat(_task.getArguments());
            //Bbpm file
            File bbpm = null;
            // Always true once the directory path has been prefixed, so bbpm is never null past
            // this point.
            if (StringUtil.notEmpty(filePath))
            {
                bbpm = new File(filePath);
            }

            // A missing file is not an error: the task is marked incomplete and returns without
            // touching any plugin.
            if ( bbpm != null && bbpm.exists() ) {
                //Install the package
    	      PackageInstaller installer = new PackageInstaller(bbpm);
    	  
    	      //Grab the package definition
    	      PackageDef pkg = installer.getPackageDef();
    	  
    	      //Grab the plugin manager
    	      PlugInManager manager = PlugInManagerFactory.getInstance();
    	  
    	      //Retrieve the plugin by vendor id and handle
    	      PlugIn plugin = manager.getPlugIn(pkg.getPlugIn().getVendorId(),
    			    pkg.getPlugIn().getHandle());
                
    	      // getPlugIn may return null when the plugin is not installed yet; only an installed
    	      // plugin is deactivated before the install.
    	      if (plugin != null) {
    	        manager.deactivatePlugIn(plugin.getId());
    	      }
    	      
    	      // If install throws, the plugin is re-enabled, the package file is kept, and the
    	      // task ends with errors.
    	      try {
    	        installer.install();
    	      } finally {
    	        //Re-enable the plugin after installation
    	        if (plugin != null) {
    	          manager.enablePlugIn(plugin.getId());
    	        }
    	      }
    	      
    	      //Now delete the bbpm
    	      FileUtil.delete(bbpm);
              
    	      //Set completed task 
    	      setStatus(QueueTask.Status.COMPLETE);
    	      
    	      //used as the task status message
    	      return getLocalizationKey("puc.check.update.success");
    	      

    	    }
            else {
                // The return values are "bundle|key" strings, which are resolved later. The error
                // path below instead returns text that is already localised.
                setStatus(QueueTask.Status.INCOMPLETE);
                
                //used as the task status message
                return getLocalizationKey("puc.check.update.incomplete");    
            }
	    }
        catch (Exception e) {
            // Every failure, including a failed install, is logged and
            // recorded as COMPLETE_ERRORS instead of being rethrown to the queue.
            LogServiceFactory.getInstance().logError(e.getMessage(),
                                                     e);
            setStatus(QueueTask.Status.COMPLETE_ERRORS);
            BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle(BUNDLE_NAME);
            //used as the task status message
            return bundle.getString("puc.check.update.error", e.getMessage());
        }
	}

	/**
	 * Method to create a QueueTask for this QueuedOperation. 
	 * @param filePath path of the package, relative to the shared content directory
	 * @return a task for this operation.
	 */
	public static QueueTask createTask(String filePath) {
	  // filePath is stored unchanged as the task arguments. execute later resolves it against the
	  // shared content directory.
	  QueueTask task = new QueueTask();
	  
	  task.setType(TYPE_CODE);
	  
	  task.setTitle(getLocalizationKey("puc.check.task.name"));
	  
	  task.setArguments(filePath);
	  return task;
	}
	
	private static String getLocalizationKey(String key) {
	  // Example: "puc.check.update.success" becomes
	  // "product_update_center|puc.check.update.success".
	  return BUNDLE_NAME.concat("|").concat(key);
	}

}
