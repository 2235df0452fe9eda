package blackboard.servlet.renderinghook;

import blackboard.platform.api.PublicAPI;

/**
 * A rendering hook is used to inject extra markup in an existing portal screen.
 * The location where the extra markup should be inserted is designated by a key.
 * 
 * <p/>
 * The actual markup content string shall be developed as Velocity template and
 * be returned by the method getContent().
 * <p/>
 * A rendering hook is an extension point in the Extension Manager.
 */
@PublicAPI
public interface RenderingHook {

	/** The extension point for the rendering hook extension point. */
	public static final String EXTENSION_POINT = "blackboard.platform.renderingHook";
	
	/**
	 * Each rendering hook shall specify which location they are injecting their markup.
	 * You MUST return the RenderingHookKey.getKey() value for the location you are injecting.
	 * 
	 * @return The unique key specifying the location
	 */
	String getKey();
	
	/**
	 * Returns the markup to be injected at the designated location. The content returned 
	 * should use valid Velocity template material only.
	 * A Velocity context is available and then content returned will be evaluated as Velocity template.
	 * 
	 * @return The content to be injected.
	 */
	String getContent();
}
