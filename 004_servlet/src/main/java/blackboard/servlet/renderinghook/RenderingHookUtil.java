package blackboard.servlet.renderinghook;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.extension.Extension;
import blackboard.platform.extension.service.ExtensionPredicates;
import blackboard.platform.extension.service.ExtensionRegistry;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.PlugInManager;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.util.ExceptionUtil;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import java.security.Permission;
import java.util.Collection;

/**
 * Utilities helper class for Rendering Hook.
 */
@PublicAPI
public class RenderingHookUtil {

	/**
	 * Permission a non-trusted extension must hold before its hook is ever called.
	 */
	static final Permission RENDERING_HOOK_PERMISSION = new RuntimePermission("injectRenderingHook");	
	/**
	 * An extension passes if it comes from a trusted source or holds the permission above.
	 */
	static final Predicate<Extension> RENDERING_HOOK_PERMISSION_FILTER = Predicates.or(ExtensionPredicates.trustedSources(), ExtensionPredicates.withPermission(RENDERING_HOOK_PERMISSION));	
	
	/**
	 * Gets the content for the specified rendering hook key.
	 * 
	 * @param key The designated rendering hook key
	 * @return The markup to be inserted at this location
	 */
	public static String getContent(RenderingHookKey key) {
		return getContent(key.getKey());
	}
	
	
	/**
	 * Gets the content for the specified rendering key.
	 * Use the RenderingHookKey enum if the rendering hook location is managed by an internal
	 * Blackboard views, otherwise use this method and specify the key for the location.
	 *  
	 * @param key The designated rendering hook key.
	 * 
	 * @return The markup to be inserted at this location.
	 */
	public static String getContent(String key) {
		return getContent(key,
				 		  ExtensionRegistryFactory.getInstance(),
				 		  PlugInManagerFactory.getInstance(),
				 		  LogServiceFactory.getInstance(),
				 		  new StringBuilder());
	}

	/**
	 * Dependencies and the output buffer are parameters so they can be supplied from outside; the
	 * public overloads pass the platform instances and a fresh StringBuilder.
	 */
	static String getContent(String key,
					 		 ExtensionRegistry registry,
					 		 PlugInManager plugInManager,
					 		 LogService log,
					 		 Appendable result) {

		// Only extensions passing the permission filter are returned, so other hooks are never
		// called.
		final Collection<RenderingHook> hooks = registry.getExtensions(RenderingHook.EXTENSION_POINT, RENDERING_HOOK_PERMISSION_FILTER);
		
		for(RenderingHook hook : hooks) {
			
			try {				
				// Hooks are matched by exact, case-sensitive key equality. Null hooks are skipped,
				// and a null key from a hook throws and is logged like any other failure.
				if(hook != null && hook.getKey().equals(key)) {
					String content = hook.getContent();
					// A null content adds nothing. Output from every matching hook is joined in
					// registry order with no separator.
					if(content != null) {
						result.append(content);
					}					 
				}
				
			} catch(Throwable t) {
				// A thread-death error is let through before logging, so a stopping thread is not
				// swallowed here.
				ExceptionUtil.checkForThreadDeath(t);			
				log.logError("Rendering hook execution failed", t);	
			} 
		}		
		
		return result.toString();
	}	
}
