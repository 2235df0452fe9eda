package blackboard.platform.extension.impl;

import blackboard.platform.extension.Extension;
import blackboard.platform.extension.ExtensionFactory;
import blackboard.platform.extension.ExtensionInstantiationException;
import blackboard.platform.extension.ExtensionPoint;
import blackboard.platform.extension.Module;
import blackboard.platform.extension.service.ExtensionPredicates;
import blackboard.platform.extension.service.ExtensionRegistry;
import blackboard.platform.extension.source.ExtensionImplTemplate;
import blackboard.platform.extension.source.ExtensionSource;
import blackboard.platform.extension.source.ExtensionSourceInfo;
import blackboard.platform.extension.source.ExtensionSourceManager;
import blackboard.platform.extension.source.ExtensionTemplate;
import blackboard.platform.extension.source.ModuleTemplate;
import blackboard.platform.extension.util.ExtensionLifecycleListenerHelper;
import blackboard.platform.log.LogServiceFactory;

import com.google.common.base.Predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The extension registry: holds the modules of every added {@link ExtensionSource}, platform
 * sources first, and hands out extension instances by extension point.
 */
public class ExtensionManagerImpl implements ExtensionRegistry, ExtensionSourceManager
{
  /**
   * ExtensionImpl looks up its point through this shared instance.
   */
  private static final ExtensionManagerImpl INSTANCE = new ExtensionManagerImpl();

  private final List<ExtensionSource> _sources = new ArrayList<ExtensionSource>();
  private final Map<String, ExtensionPointDefinition> _points = new LinkedHashMap<String, ExtensionPointDefinition>();
  /**
   * Insertion order is kept, so lookups return extensions in registration order and getExtension
   * picks the earliest one.
   */
  private final Map<String, ExtensionDefinition> _extensions = new LinkedHashMap<String, ExtensionDefinition>();
  private boolean _ignoreMissing;

  public static ExtensionManagerImpl getInstance()
  {
    return INSTANCE;
  }

  /**
   * @param ignoreMissing if true, extensions and points whose classes cannot be loaded are skipped
   *          instead of failing the source
   */
  public void setIgnoreMissing( boolean ignoreMissing )
  {
    _ignoreMissing = ignoreMissing;
  }

  @Override
  public void addExtensionSource( ExtensionSource source )
  {
    // Listeners are notified only after the lock is released, so slow listeners do not hold up
    // registry lookups.
    List<ExtensionDefinition> added = new ArrayList<ExtensionDefinition>();
    synchronized ( this )
    {
      _sources.add( source );
      for ( ModuleTemplate template : source.getModules() )
      {
        ModuleImpl module = new ModuleImpl( template.getNamespace() );
        for ( ExtensionTemplate pt : template.getExtensionPoints() )
        {
          // Without ignoreMissing, an unloadable class throws here and the rest of the source is
          // not read.
          Class<?> type = loadClass( source, pt.getClassName() );
          if ( null != type )
          {
            PointImpl point = new PointImpl( module, source, pt, type );
            module.getExtensionPoints().put( pt.getId(), point );
            _points.put( point.getUniqueIdentifier(), point );
          }
        }
        for ( ExtensionTemplate et : template.getExtensions() )
        {
          // Only implementation templates become extensions. An unloadable class is skipped only
          // when ignoreMissing is set.
          if ( !( et instanceof ExtensionImplTemplate ) || null == loadClass( source, et.getClassName() ) )
          {
            continue;
          }
          ExtensionDefinition ext = new ExtensionImpl( module, source, (ExtensionImplTemplate) et );
          if ( et.isSingleton() )
          {
            ext = new SingletonExtensionImpl( ext );
          }
          module.getExtensions().put( et.getId(), ext );
          // When the namespace and id match an existing extension, the newer one replaces it. The
          // old definition is invalidated, and listeners hear only the registration.
          ExtensionDefinition old = _extensions.put( ext.getUniqueIdentifier(), ext );
          if ( null != old )
          {
            old.invalidate();
          }
          added.add( ext );
        }
      }
    }
    for ( ExtensionDefinition ext : added )
    {
      ExtensionLifecycleListenerHelper.Factory.getInstance()
          .fireExtensionRegistered( ext.getExtensionPointIdentifier(), ext.getUniqueIdentifier() );
    }
  }

  @Override
  public void removeExtensionSource( ExtensionSource source )
  {
    List<ExtensionDefinition> removed = new ArrayList<ExtensionDefinition>();
    synchronized ( this )
    {
      // Only entries whose own source is this one are removed. An extension replaced by a later
      // source under the same id belongs to that source and stays.
      _sources.remove( source );
      // The loop iterates over a copy, because removing from the map during iteration would throw
      // ConcurrentModificationException.
      for ( ExtensionDefinition ext : new ArrayList<ExtensionDefinition>( _extensions.values() ) )
      {
        if ( source.equals( ext.getSource() ) )
        {
          _extensions.remove( ext.getUniqueIdentifier() );
          // Invalidated so that anyone still holding the definition can no longer create instances
          // from it.
          ext.invalidate();
          removed.add( ext );
        }
      }
      for ( ExtensionPointDefinition point : new ArrayList<ExtensionPointDefinition>( _points.values() ) )
      {
        if ( source.equals( point.getSource() ) )
        {
          _points.remove( point.getUniqueIdentifier() );
        }
      }
    }
    for ( ExtensionDefinition ext : removed )
    {
      ExtensionLifecycleListenerHelper.Factory.getInstance()
          .fireExtensionUnregistered( ext.getExtensionPointIdentifier(), ext.getUniqueIdentifier() );
    }
  }

  private Class<?> loadClass( ExtensionSource source, String className )
  {
    try
    {
      ClassLoader cl = source.getClassLoader();
      // With initialize false, this only checks that the class exists, and no static initializer
      // runs. A null loader falls back to the registry's own.
      return Class.forName( className, false, null == cl ? getClass().getClassLoader() : cl );
    }
    catch ( ClassNotFoundException | LinkageError | RuntimeException e )
    {
      if ( _ignoreMissing )
      {
        return null;
      }
      throw new ExtensionInstantiationException( "Cannot load extension class " + className, e );
    }
  }

  /**
   * Returns a copy taken under the lock, so the caller can create instances from it without
   * holding the lock.
   */
  private synchronized List<ExtensionDefinition> findExtensions( String extensionPointId, Predicate<Extension> predicate )
  {
    List<ExtensionDefinition> result = new ArrayList<ExtensionDefinition>();
    for ( ExtensionDefinition ext : _extensions.values() )
    {
      if ( extensionPointId.equals( ext.getExtensionPointIdentifier() ) && predicate.apply( ext ) )
      {
        result.add( ext );
      }
    }
    return result;
  }

  private static Predicate<Extension> predicate( boolean platformOnly )
  {
    return platformOnly ? ExtensionPredicates.platform() : ExtensionPredicates.all();
  }

  @Override
  public <T> Collection<T> getExtensions( String extensionPointId )
  {
    return getExtensions( extensionPointId, ExtensionPredicates.all() );
  }

  @Override
  public <T> Collection<T> getExtensions( String extensionPointId, boolean platformOnly )
  {
    return getExtensions( extensionPointId, predicate( platformOnly ) );
  }

  @SuppressWarnings( "unchecked" )
  @Override
  public <T> Collection<T> getExtensions( String extensionPointId, Predicate<Extension> predicate )
  {
    List<T> result = new ArrayList<T>();
    // Instances are created outside the lock. One failing extension fails the whole call, as does
    // one removed since the lookup.
    for ( ExtensionDefinition ext : findExtensions( extensionPointId, predicate ) )
    {
      result.add( (T) ext.newInstance() );
    }
    return result;
  }

  @Override
  public <T> T getExtension( String extensionPointId )
  {
    return getExtension( extensionPointId, ExtensionPredicates.all() );
  }

  @Override
  public <T> T getExtension( String extensionPointId, boolean platformOnly )
  {
    return getExtension( extensionPointId, predicate( platformOnly ) );
  }

  /**
   * The first extension of the point; an extension's own unique identifier is accepted too.
   */
  @SuppressWarnings( "unchecked" )
  @Override
  public <T> T getExtension( String extensionPointId, Predicate<Extension> predicate )
  {
    ExtensionDefinition ext;
    synchronized ( this )
    {
      // First tried as an extension's unique identifier, so "ns.x" returns that extension even
      // though it is no point id.
      ext = _extensions.get( extensionPointId );
    }
    if ( null != ext && predicate.apply( ext ) )
    {
      return (T) ext.newInstance();
    }
    List<ExtensionDefinition> exts = findExtensions( extensionPointId, predicate );
    // Otherwise the earliest registered extension of the point is used, or null when the point has
    // none.
    return exts.isEmpty() ? null : (T) exts.get( 0 ).newInstance();
  }

  @Override
  public Collection<String> getModuleIdentifiers( String extensionPointId )
  {
    List<String> result = new ArrayList<String>();
    for ( ExtensionDefinition ext : findExtensions( extensionPointId, ExtensionPredicates.all() ) )
    {
      // One entry per extension, so a module with two extensions of the point appears twice.
      result.add( ext.getModuleIdentifier() );
    }
    return result;
  }

  @Override
  public synchronized ExtensionPoint getExtensionPoint( String extensionPointId )
  {
    return _points.get( extensionPointId );
  }

  @Override
  public synchronized ExtensionPoint getExtensionPointByType( Class<?> extensionType ) throws IllegalStateException
  {
    ExtensionPoint found = null;
    // Null when no point has the type; two points of the same type throw.
    for ( ExtensionPoint point : _points.values() )
    {
      if ( extensionType.equals( point.getExtensionType() ) )
      {
        if ( null != found )
        {
          throw new IllegalStateException( "More than one extension point of type " + extensionType.getName() );
        }
        found = point;
      }
    }
    return found;
  }

  @Override
  public <T> T getUniqueExtension( Class<T> extensionType, String extensionPointId )
  {
    return getUniqueExtension( extensionType, extensionPointId, ExtensionPredicates.all() );
  }

  @Override
  public <T> T getUniqueExtension( Class<T> extensionType, String extensionPointId, boolean platformOnly )
  {
    return getUniqueExtension( extensionType, extensionPointId, predicate( platformOnly ) );
  }

  @Override
  public <T> T getUniqueExtension( Class<T> extensionType, String extensionPointId, Predicate<Extension> predicate )
  {
    List<ExtensionDefinition> exts = findExtensions( extensionPointId, predicate );
    // No extension gives null and more than one throws, so callers get exactly one extension or
    // nothing.
    if ( exts.isEmpty() )
    {
      return null;
    }
    if ( exts.size() != 1 )
    {
      throw new IllegalStateException( "Expected exactly one extension for " + extensionPointId + " but found " +
                                       exts.size() );
    }
    // Throws ClassCastException when the instance is not of the requested type.
    return extensionType.cast( exts.get( 0 ).newInstance() );
  }

  private static String uid( Module module, String id )
  {
    // For example, namespace "ns" and id "x" give "ns.x".
    return module.getNamespace() + "." + id;
  }

  private static final class PointImpl implements ExtensionPointDefinition
  {
    private final Module _module;
    private final ExtensionSource _source;
    private final ExtensionTemplate _template;
    private final Class<?> _type;

    PointImpl( Module module, ExtensionSource source, ExtensionTemplate template, Class<?> type )
    {
      _module = module;
      _source = source;
      _template = template;
      _type = type;
    }

    public String getUniqueIdentifier()
    {
      return uid( _module, _template.getId() );
    }

    public Module getModule()
    {
      return _module;
    }

    public Class<?> getExtensionType()
    {
      return _type;
    }

    public ExtensionSource getSource()
    {
      return _source;
    }

    public ExtensionTemplate getTemplate()
    {
      return _template;
    }
  }

  private static final class ExtensionImpl implements ExtensionDefinition
  {
    private final Module _module;
    private final ExtensionSource _source;
    private final ExtensionImplTemplate _template;
    /**
     * Volatile because invalidate runs under the registry lock while newInstance reads the flag
     * without it.
     */
    private volatile boolean _invalid;

    ExtensionImpl( Module module, ExtensionSource source, ExtensionImplTemplate template )
    {
      _module = module;
      _source = source;
      _template = template;
    }

    public ExtensionPoint getExtensionPoint()
    {
      // Looked up on every call, so the result is null once the point's source has been removed.
      return INSTANCE.getExtensionPoint( getExtensionPointIdentifier() );
    }

    public String getExtensionPointIdentifier()
    {
      return _template.getPoint();
    }

    public Module getModule()
    {
      return _module;
    }

    public String getModuleIdentifier()
    {
      return _module.getNamespace();
    }

    public String getUniqueIdentifier()
    {
      return uid( _module, _template.getId() );
    }

    public Properties getProperties()
    {
      return _template.getProperties();
    }

    public Object newInstance() throws ExtensionInstantiationException
    {
      // Checked on every call, so a definition held after its removal or replacement throws
      // instead of creating an instance.
      if ( _invalid )
      {
        throw new ExtensionInstantiationException( "Extension " + getUniqueIdentifier() + " has been removed." );
      }
      try
      {
        // Uses the same fallback loader as loadClass. This time initialize is true, so static
        // initializers run here.
        ClassLoader cl = null == _source.getClassLoader() ? getClass().getClassLoader() : _source.getClassLoader();
        Class<?> cls = Class.forName( _template.getClassName(), true, cl );
        // A class implementing ExtensionFactory is built with its no-arg constructor and then
        // asked for the real instance.
        if ( ExtensionFactory.class.isAssignableFrom( cls ) )
        {
          return ( (ExtensionFactory<?>) cls.getDeclaredConstructor().newInstance() ).newInstance( this );
        }
        return new SimpleExtensionFactory( cls ).newInstance( this );
      }
      catch ( ExtensionInstantiationException e )
      {
        // Rethrown unchanged so it is neither logged here nor wrapped a second time.
        throw e;
      }
      catch ( Exception e )
      {
        // Any other failure is logged and wrapped, so callers only ever see
        // ExtensionInstantiationException.
        LogServiceFactory.getInstance().logError( "Cannot create extension " + getUniqueIdentifier(), e );
        throw new ExtensionInstantiationException( e );
      }
    }

    public boolean isFromPlugin()
    {
      // Only plug-in sources carry source info.
      return null != getSourceInfo();
    }

    public ExtensionSourceInfo getSourceInfo()
    {
      return _source.getSourceInfo();
    }

    public boolean isSingleton()
    {
      // Always false here; singleton templates are wrapped in SingletonExtensionImpl when they are
      // added.
      return false;
    }

    public ExtensionSource getSource()
    {
      return _source;
    }

    public ExtensionImplTemplate getTemplate()
    {
      return _template;
    }

    public void invalidate()
    {
      _invalid = true;
    }
  }
}
