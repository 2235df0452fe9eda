/*
 * Drops entries tied to one ClassLoader from three caches: annotation mappings, constrained
 * classes and BbEnum. This stops those caches from holding references to the loader.
 * clearReferences checks for null and then flushes the three caches in turn. Each single-cache
 * method can also be called on its own.
 */
package blackboard.util.memory;

import blackboard.base.BbEnum;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.validation.service.impl.ConstrainedClass;

import com.google.common.base.Preconditions;

/**
 * This helper class contains methods to avoid memory leaks associated
 * with cached information related to application specific ClassLoaders.
 */
public class ClassLoaderReferenceCleaner
{
  public static void clearReferences(ClassLoader classLoader) {
    // A null loader fails here with NullPointerException before any cache is flushed. The three
    // single-cache methods make no such check.
    Preconditions.checkNotNull(classLoader,"Classloader may not be null");
    clearReferencesAnnotationMappings(classLoader);
    clearReferencesConstrainedClass(classLoader);
    clearReferencesBbEnum(classLoader);
  }
  
  public static void clearReferencesAnnotationMappings(ClassLoader classLoader) {
    AnnotationMappingFactory.flushCache(classLoader);
  }
  
  public static void clearReferencesConstrainedClass(ClassLoader classLoader) {
    ConstrainedClass.flushCache(classLoader);
  }
  
  public static void clearReferencesBbEnum(ClassLoader classLoader) {
    BbEnum.flushCache(classLoader);
  }
}
