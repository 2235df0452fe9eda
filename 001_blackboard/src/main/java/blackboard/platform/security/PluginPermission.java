package blackboard.platform.security;

import blackboard.platform.api.PublicAPI;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The Plugin Permission is to be used by the {@link PermissionInterfaceFactory} to place security
 * on access that's requested across interfaces into the core system.
 * <p>
 * It is attached to a method of a wrapped interface. When the method is called, the type, name and
 * actions are turned into a permission by {@link PermissionParser#buildPermissionObject(String, String, String)},
 * which is checked before the method is invoked. <br>
 * Example:
 *
 * <pre>
 * {@code @PluginPermission(type="runtime", name="getClassLoader", actions="")}
 * public void getData()
 * </pre>
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@PublicAPI
public @interface PluginPermission
{

	/**
	 * Either a label registered in PermissionParser, such as "runtime", matched
	 * case-insensitively, or a fully qualified Permission class name.
	 */
	String type();

	/**
	 * May contain ${key} placeholders, which are filled from system properties. BB_HOME and
	 * BB_CONTENT are not resolved on this path.
	 */
	String name();

	/**
	 * Used only if the class has a (String, String) constructor. Use an empty string when there
	 * are no actions.
	 */
	String actions();
}
