package blackboard.platform.extension.service;

import blackboard.platform.extension.Extension;
import blackboard.platform.extension.ExtensionPoint;

import com.google.common.base.Predicate;

import java.util.Collection;

/**
 * The extension registry. Clients use it to discover and retrieve the {@link Extension extensions}
 * registered for an extension point, optionally filtered with a {@link com.google.common.base.Predicate},
 * such as those offered by {@link ExtensionPredicates}.
 *
 * For example, to call all extensions registered for an extension point:
 * <pre>
 * <code>
 *   public HelloWorldController {
 *
 *     public static final String HL_EXT_POINT = "help.hello";
 *
 *     public void hello() {
 *       Collection<HelloAPI> helloThings = ExtensionRegistryFactory.getInstance().getExtensions(HL_EXT_POINT);
 *       for (HelloAPI hellos : helloThings) {
 *          hellos.sayHello();
 *       }
 *     }
 *   }
 * </code>
 * </pre>
 *
 * To only accept extensions from trusted sources:
 * <pre>
 * <code>
 *   ExtensionRegistryFactory.getInstance().getExtensions(HL_EXT_POINT, ExtensionPredicates.trustedSources())
 * </code>
 * </pre>
 *
 * To require that there is exactly one implementation of the HelloAPI:
 *<pre>
 *  <code>
 *    ExtensionRegistryFactory.getInstance().getUniqueExtension(HelloAPI.class, HL_EXT_POINT);
 *  </code>
 *</pre>
 */
public interface ExtensionRegistry
{
  /**
   * The set of all extensions, provided by @extensionPointId, ordered by precedence with highest first.
   * If no {@link Extension} was provided for {@code extensionPointId},
   * it is not the responsibility of this implementation to register one.
   *
   * @param   extensionPointId the {@link blackboard.platform.extension.ExtensionPoint#getUniqueIdentifier() identifier}
   *          of the extension point whose extensions are being searched for
   * @param   <T> the extension type for this collection
   * @return  the set of extensions, ordered by precedence.
   * @see     #getExtension(String)
   * @see     ExtensionPredicates
   */
  <T> Collection<T> getExtensions(String extensionPointId);

  /**
   * The set of all extensions, provided by @extensionPointId, ordered by precedence.
   * If no {@link Extension} was provided for {@code extensionPointId},
   * it is not the responsibility of this implementation to register one.
   *
   * @param   extensionPointId the {@link blackboard.platform.extension.ExtensionPoint#getUniqueIdentifier() identifier}
   *          of the extension point whose extensions are being searched for
   * @param   platformOnly whether or not to trust non-platform extensions
   * @param   <T> the extension type for this collection
   * @return  the set of extensions, ordered by precedence.
   * @see     #getExtension(String)
   * @see     ExtensionPredicates
   */
  <T> Collection<T> getExtensions(String extensionPointId, boolean platformOnly);

  /**
   * The set of all extensions, provided by @extensionPointId, ordered by precedence.
   * If no {@link Extension} was provided for {@code extensionPointId},
   * it is not the responsibility of this implementation to register one.
   *
   * @param   extensionPointId the {@link blackboard.platform.extension.ExtensionPoint#getUniqueIdentifier() identifier}
   *          of the extension point whose extensions are being searched for
   * @param   predicate a filtering {@link Predicate} for the given extension
   * @param   <T> the extension type for this collection
   * @return  the set of extensions, ordered by precedence.
   * @see     #getExtension(String)
   * @see     ExtensionPredicates
   */
  <T> Collection<T> getExtensions(String extensionPointId, Predicate<Extension> predicate);

  /**
   * Get an implementation instance of the highest-precedence
   * {@link Extension} found for the
   * {@link blackboard.platform.extension.ExtensionPoint} whose
   * {@link blackboard.platform.extension.ExtensionPoint#getUniqueIdentifier() identifier} equals
   * {@code extensionPointId}.  The extension's implementation must be an {@code instanceof} T.
   *
   * @param <T>               The type of the extension's implementation
   * @param extensionPointId  The unique id of the ExtensionPoint
   *
   * @return                  the highest precedence extension for the ExtensionPoint
   * @see                     #getExtensions
   */
  <T> T getExtension(String extensionPointId);

  /**
   * Get an implementation instance of the highest-precedence
   * {@link Extension} found for the
   * {@link blackboard.platform.extension.ExtensionPoint} whose
   * {@link blackboard.platform.extension.ExtensionPoint#getUniqueIdentifier() identifier} equals
   * {@code extensionPointId}.  The extension's implementation must be an {@code instanceof} T.
   *
   * @param <T>               The type of the extension's implementation
   * @param extensionPointId  The unique id of the ExtensionPoint
   * @param platformOnly      whether or not to trust non-platform extensions
   *
   * @return                  the highest precedence extension for the ExtensionPoint
   * @see                     #getExtensions
   */
  <T> T getExtension(String extensionPointId, boolean platformOnly);

  /**
   * Get an implementation instance of the highest-precedence
   * {@link Extension} found for the
   * {@link blackboard.platform.extension.ExtensionPoint} whose
   * {@link blackboard.platform.extension.ExtensionPoint#getUniqueIdentifier() identifier} equals
   * {@code extensionPointId}.  The extension's implementation must be an {@code instanceof} T.
   *
   * @param <T>               The type of the extension's implementation
   * @param extensionPointId  The unique id of the ExtensionPoint
   * @param predicate         a filtering {@link Predicate} for the given extension
   *
   * @return                  the highest precedence extension for the ExtensionPoint
   * @see                     #getExtensions
   */
  <T> T getExtension(String extensionPointId, Predicate<Extension> predicate);

  /**
   * Get the {@code moduleIdentifiers} for all {@link blackboard.platform.extension.Extension}s that are registered for
   * the {@link blackboard.platform.extension.ExtensionPoint} whose
   * {@link blackboard.platform.extension.ExtensionPoint#getUniqueIdentifier() identifier} equals
   * {@code extensionPointId}. An empty
   * collection will be returned if no entries exist.  The ordering of the extensions is
   * identical to the ordering provided by {@link #getExtensions}.
   *
   * @param   extensionPointId    The unique id of the ExtensionPoint
   *
   * @return  the moduleIdentifiers, in the same order as the extensions.
   * @see     #getExtensions
   */
  Collection<String> getModuleIdentifiers(String extensionPointId);

  /**
   * Get the {@link blackboard.platform.extension.ExtensionPoint} given the
   * {@link blackboard.platform.extension.ExtensionPoint#getUniqueIdentifier() uniqueIdentifier}.
   *
   * @param   extensionPointId    The unique id of the ExtensionPoint
   *
   * @return  The ExtensionPoint, null if not found
   */
  ExtensionPoint getExtensionPoint(String extensionPointId);

  /**
   * Get the {@link blackboard.platform.extension.ExtensionPoint} given the implementation interface
   * associated with the point as returned by {@link blackboard.platform.extension.ExtensionPoint#getExtensionType()}.
   *
   * @param   extensionType   Java interface associated with the extension point.
   *
   * @return  The ExtensionPoint, <code>null</code> if not found
   * @throws  IllegalStateException if there is more than one extension point declared for the same interface
   */
  ExtensionPoint getExtensionPointByType(Class<?> extensionType) throws IllegalStateException;

  /**
   * Gets a unique {@link Extension} given an extension point id,
   * obtains an instance, and narrows it to the extension type indicated, failing with an
   * unchecked {@link blackboard.platform.extension.UniqueExtensionException} if any of these steps throw an exception. See
   * {@link #getExtension(String)} for details on exceptions that can be thrown
   * during extension lookup.
   *
   * @param extensionType the type to which to cast the extension
   * @param extensionPointId a unique extension point id
   * @return the one and only extension whose unique identifier is equal to {@code extensionPointId}, or null if there is none
   * @throws blackboard.platform.extension.UniqueExtensionException if there is more than one extension for the given point id
   */
  <T> T getUniqueExtension(Class<T> extensionType, String extensionPointId);

  /**
   * Gets a unique {@link Extension} given an extension point id,
   * obtains an instance, and narrows it to the extension type indicated, failing with an
   * unchecked {@link blackboard.platform.extension.UniqueExtensionException} if any of these steps throw an exception. See
   * {@link #getExtension(String, boolean)} for details on exceptions that can be thrown
   * during extension lookup.
   *
   * @param extensionType the type to which to cast the extension
   * @param extensionPointId a unique extension point id
   * @param platformOnly whether or not to trust non-platform extensions
   * @return the one and only extension whose unique identifier is equal to {@code extensionPointId}, or null if there is none
   * @throws blackboard.platform.extension.UniqueExtensionException if there is more than one extension for the given point id
   */
  <T> T getUniqueExtension(Class<T> extensionType, String extensionPointId, boolean platformOnly);

  /**
   * Gets a unique {@link Extension} given an extension point id and a filtering predicate,
   * obtains an instance, and narrows it to the extension type indicated, failing with an
   * unchecked {@link blackboard.platform.extension.UniqueExtensionException} if any of these steps throw an exception. See
   * {@link #getExtension(String, Predicate)} for details on exceptions that can be thrown
   * during extension lookup.
   *
   * @param extensionType the type to which to cast the extension
   * @param extensionPointId a unique extension point id
   * @param predicate a filtering {@link Predicate} for the given extension
   * @return the one and only extension whose unique identifier is equal to {@code extensionPointId}, or null if there is none
   * @throws blackboard.platform.extension.UniqueExtensionException if there is more than one extension for the given point id
   */
  <T> T getUniqueExtension(Class<T> extensionType, String extensionPointId, Predicate<Extension> predicate);
}
