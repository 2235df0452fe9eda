/*
 * Caches each virtual installation's locales in memory, keyed by the installation's BbUid, and
 * answers locale lookups for the installation of the current context. serviceInit must run first:
 * it sets the context manager and the standalone flags, then calls refreshCachedInfo.
 * refreshCachedInfo either just sets the fallback locale's code (standalone mode) or runs
 * initVICache for every installation, which also disables extra locales when the multi-locale
 * license is absent. Lookups fall back to _defBbLocale when no map or default entry exists.
 * Writers synchronize on the shared map.
 */
package blackboard.platform.intl;

import blackboard.base.GenericFieldComparator;
import blackboard.base.InitializationException;
import blackboard.db.DbUtil;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.PersistenceException;
import blackboard.platform.BbServiceException;
import blackboard.platform.LicenseComponent;
import blackboard.platform.LicenseManagerFactory;
import blackboard.platform.RuntimeBbServiceException;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.UnsetContextException;
import blackboard.platform.intl.impl.BbLocaleDbPersisterImpl;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.service.VirtualInstallationManager;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;
import blackboard.util.ContextCachingLoader;

import com.google.common.base.Supplier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LocaleManagerImpl
  implements LocaleManager
{
  //Constants 
  private static final String STR_DEFAULT_LOCALE_KEY = "system_default";
  /**
   * Prefix matched with startsWith in getIsLocaleDisableable.
   */
  private static final String STR_ENGLISH_DERIVATIVE = "en_"; 
  
  private static final String STR_STANDALONE_PROPERTY = "blackboard.service.localemanager.standalone";
  private static final String STR_STANDALONE_LOCALE = STR_STANDALONE_PROPERTY + ".locale";
  
  //Member variables
  final private Map<String,Map<String,BbLocale>> _hmVItoLocale;
  /**
   * Final reference, but refreshCachedInfo sets its locale code in place in standalone mode; it is
   * returned whenever no per-installation default is found.
   */
  final private BbLocale _defBbLocale;
  private ContextManager _ctxMgr;
  private boolean _isStandalone;
  private String _strStandAloneLocale;
  
  
  
  public LocaleManagerImpl()
  {
    _hmVItoLocale = new HashMap<String,Map<String,BbLocale>>();
    _defBbLocale = new BbLocale();
  }
  
  // 
  // Service interface management
  //
  
  /*
   * @see blackboard.platform.Service#serviceInit(blackboard.platform.config.ConfigurationService)
   */
  public void serviceInit(ConfigurationService config)
    throws InitializationException, BbServiceException
  {
    _ctxMgr = ContextManagerFactory.getInstance();

    // Standalone mode is off unless the property is set; its single locale defaults to en_US.
    _isStandalone = DbUtil.ynToBoolean(config.getBbProperty(STR_STANDALONE_PROPERTY, "N"));
    _strStandAloneLocale = config.getBbProperty(STR_STANDALONE_LOCALE, "en_US");
    
    // Any loading failure propagates out of serviceInit as InitializationException.
    refreshCachedInfo();
  }

  /*
   * @see blackboard.platform.Service#serviceShutdown()
   */
  public void serviceShutdown()
  {
    // no implementation
  }

  /*
   * @see blackboard.platform.Service#serviceStartup()
   */
  public void serviceStartup()
  {
    // no implementation
  }

  /*
   * @see blackboard.platform.Service#getServiceInterface()
   */
  public Class<?> getServiceInterface()
  {
    return LocaleManager.class;
  }
  
  // 
  // LocaleManager implementation
  //
  
  public BbLocale getLocale()
    throws RuntimeBbServiceException
  {
    // ContextCachingLoader is given this supplier to compute the value on demand;
    // getUncachedLocale does the actual lookup.
    Supplier<BbLocale> supplier = new Supplier<BbLocale>() {
      @Override public BbLocale get() {
        return LocaleManagerImpl.this.getUncachedLocale(); }
    };
    
    return ContextCachingLoader.getCachedObject(BbLocale.class, "LocaleManagerImpl", "getLocale", "locale", supplier);
  }

  private BbLocale getUncachedLocale()
    throws RuntimeBbServiceException
  {
    try
    {
      Context ctx = _ctxMgr.getContext();
      VirtualInstallation vi = ctx.getVirtualInstallation();
      Map<String,BbLocale> viLocaleMap = _hmVItoLocale.get(vi.getBbUid());

      // No map means no locales were loaded for this installation, which is always the case in
      // standalone mode.
      if (null == viLocaleMap)
      {
        return getDefaultLocale();
      }
            
      return LocalizationUtil.negotiateLocale("");            
    }
    catch (UnsetContextException usc)
    {
      return getDefaultLocale();
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logDebug("getLocale()", e);
      return getDefaultLocale(); 
    }
  }
    
  public BbLocale getDefaultLocale()
    throws RuntimeBbServiceException
  {
    try
    {
      Context ctx = _ctxMgr.getContext();
      VirtualInstallation vi = ctx.getVirtualInstallation();
      Map<String, BbLocale> viLocaleMap = _hmVItoLocale.get(vi.getBbUid());
      // Order: the installation's system_default entry, else the shared _defBbLocale.
      if (null != viLocaleMap)
      {
        BbLocale locale = viLocaleMap.get(STR_DEFAULT_LOCALE_KEY);
        if (null != locale)
        {
          return locale;
        }
      }
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logDebug("Error getting locale: defaulting to en_US", e);
    }
    
 
    return _defBbLocale;
    
  }

  public BbLocale getLocale(String strLocale)
    throws BbLocaleNotFoundException
  {
    BbLocale locale = null;
    try
    {
      Context ctx = _ctxMgr.getContext();
      VirtualInstallation vi = ctx.getVirtualInstallation();
      Map<String, BbLocale> viLocaleMap = _hmVItoLocale.get(vi.getBbUid());

      if (null != viLocaleMap)
      {
        locale = viLocaleMap.get(strLocale);
      }      
    }
    catch (Exception e)
    {
      // Here a context failure is wrapped and thrown, unlike the other lookups, which log it and
      // fall back.
      throw new BbLocaleNotFoundException("Unable to load locale " + strLocale, e);
    }
  
    // standalone, the one locale is the fallback locale
    if (null == locale && _isStandalone && _defBbLocale.getLocale().equals(strLocale))
    {
      locale = _defBbLocale;
    }

    //Must throw exception if Locale doesn't exist
    if (null == locale)
    {
      throw new BbLocaleNotFoundException("Unable to load locale " + strLocale);
    }

    return locale;
  }

  public List<BbLocale> getAll()
  {
    List<BbLocale> list = new ArrayList<BbLocale>();
    try
    {
      Context ctx = _ctxMgr.getContext();
      VirtualInstallation vi = ctx.getVirtualInstallation();
      Map<String, BbLocale> viLocaleMap = _hmVItoLocale.get(vi.getBbUid());
      
      if (null == viLocaleMap)
      {
        return list;
      }
      
      // The default locale is stored under two keys, so the contains check drops the second
      // occurrence.
      Iterator<BbLocale> iter = viLocaleMap.values().iterator();
      while (iter.hasNext())
      {
        BbLocale locale = iter.next();
  
        if (!list.contains(locale))
        {
          list.add(locale);
        }
      }
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logDebug("getAll", e);
    }
    // The list is sorted by getName even when an error cut the loop short, so partial results
    // still come back ordered.
    Collections.sort(list, new GenericFieldComparator<BbLocale>(true, "getName", BbLocale.class));
    
    return list;
  }
  
  public List<BbLocale> getActiveLocales()   
  {
    List<BbLocale> list = new ArrayList<BbLocale>();
    try
    {
      Context ctx = _ctxMgr.getContext();
      VirtualInstallation vi = ctx.getVirtualInstallation();
      Map<String, BbLocale> viLocaleMap = _hmVItoLocale.get(vi.getBbUid());
      
      if (null == viLocaleMap)
      {
        return list;
      }
      
      Iterator<BbLocale> iter = viLocaleMap.values().iterator();
      while (iter.hasNext())
      {
        BbLocale locale = iter.next(); 
        if (!list.contains(locale))
        {
          // Locales with getIsAvailable false, including those disabled by initVICache, are left
          // out.
          if (locale.getIsAvailable())
          {
            list.add(locale);
          }          
        }
      }
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logDebug("getActiveLocales", e);
    }
    GenericFieldComparator<BbLocale> comparator = new GenericFieldComparator<BbLocale>(true, "getName", BbLocale.class);
    Collections.sort(list,comparator);
    
    return list;    
  }
  
  // 
  // Non LocaleManager public methods
  //
  
  /**
   * Updates the internal Maps referenced when looking up Locales.
   */
  public void reInit()
    throws PersistenceException
  {
    try 
    {
      refreshCachedInfo();
    } 
    catch (InitializationException e) 
    {
      // Wrapped as PersistenceException for callers of reInit.
      throw new PersistenceException("LocaleManager.reInit()", e);
    }
  }

  public void promoteToDefault(BbLocale locale)
  {
    try
    {
      Context ctx = _ctxMgr.getContext();
      VirtualInstallation vi = ctx.getVirtualInstallation();
  
      synchronized(_hmVItoLocale)
      {
        Map<String,BbLocale> viLocaleMap = _hmVItoLocale.get(vi.getBbUid());
        if (null != viLocaleMap)
        {
          // If the code is not in the map, tmp is null and the default key then maps to null, so
          // getDefaultLocale falls back to _defBbLocale; all errors here are swallowed.
          BbLocale tmp = viLocaleMap.get(locale.getLocale());
          viLocaleMap.put(STR_DEFAULT_LOCALE_KEY,tmp);
        }
      }      
    }
    catch (Exception e)
    {
      // do nothing
    }
  }
                    
  public void refreshCachedInfo()
  	throws InitializationException
  {
    // Standalone mode skips database loading entirely, leaving the maps as they were.
    if (_isStandalone)
    {
      _defBbLocale.setLocale(_strStandAloneLocale);
      return;
    }
    
    try
    {
      VirtualInstallationManager mgr = VirtualInstallationManagerFactory.getInstance();
      // A failure in one installation stops the loop; installations already handled keep their new
      // maps.
      Iterator<VirtualInstallation> iter = mgr.getAllVirtualInstallations().iterator();
      while (iter.hasNext())
      {
        initVICache(iter.next()); 
      }
    }
    catch (Exception e)
    {
      throw new InitializationException("LocaleManager.refreshCachedInfo()", e);
    }
  }

  private void initVICache(VirtualInstallation vi)
    throws Exception
  {
    BbPersistenceManager bbpm = BbPersistenceManager.getInstance(vi);
    BbLocaleDbLoader localeLoader = 
      (BbLocaleDbLoader) bbpm.getLoader( "BbLocaleDbLoader" );
    BbLocaleDbPersister localePersister = (BbLocaleDbPersister)
      bbpm.getPersister( "BbLocaleDbPersister" );

    // If the license check fails, this stays false and the locale limit is applied.
    boolean isLicensed = false;

    try
    {
      isLicensed = LicenseManagerFactory.getInstance().isLicensed(LicenseComponent.ENTERPRISE_LEARNING);
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logDebug("initVICache()",e);
    }


    List<BbLocale> locales = localeLoader.loadAll(vi);
    Iterator<BbLocale> iter = locales.iterator();
    
    synchronized(_hmVItoLocale)
    {
      // A fresh map is built and registered, replacing this installation's previous map.
      Map<String,BbLocale> hMap = new HashMap<String,BbLocale>(locales.size());
      int localeCount = 0;
      while (iter.hasNext())
      {
        // The count rises for every locale and is undone below for default or unavailable ones.
        // With default, fr and de all available: default 1→0, fr 1 stays, de 2 and is disabled
        // when unlicensed.
        localeCount ++;

        BbLocale locale = iter.next();

        if (!locale.getIsDefault() && locale.getIsAvailable())
        {
          if (localeCount > 1 && !isLicensed)
          {
            //Without the license only the default and one other locale stay available.
            locale.setIsAvailable(false);
            ((BbLocaleDbPersisterImpl) localePersister).persistNoNotify(locale);

            LogServiceFactory.getInstance().logWarning("Disabling " + locale.getName() + " due to license limitation.");
          }
        }
        else
        {
          localeCount--;
        }

        // Runs on every pass; with an empty locale list it never runs, so any earlier map for this
        // installation stays.
        _hmVItoLocale.put(vi.getBbUid(), hMap);

        hMap.put(locale.getLocale(), locale);
        if (locale.getIsDefault())
        {
          // If several locales are flagged default, the last one iterated wins this key.
          hMap.put(STR_DEFAULT_LOCALE_KEY, locale);          
        }
      }
    }
  }



  public BbLocale getMasterLocale()
      throws Exception
  {
    BbLocale master = getDefaultLocale();
    // Falls back to en_US, which throws BbLocaleNotFoundException if that locale is not loaded for
    // the installation.
    if (master.getIsEditable())
    {
      // Default locale is editable, fall back to English.
      return getLocale("en_US");
    }
    return master;
  }
  
  /*
   * Determines if a locale can be disabled.
   */
  public boolean getIsLocaleDisableable(BbLocale locale)
  {
    // With the multi-locale license any locale may be disabled.
    boolean isMultiLocaleLicensed = LicenseManagerFactory.getInstance().isLicensed(LicenseComponent.ENTERPRISE_LEARNING);

    if (isMultiLocaleLicensed)
    {
      return true;
    }

    boolean isEnglishVariant = false;
    List<BbLocale> activeLocales = getActiveLocales();
    String strName = locale.getLocaleObject().getLanguage();
    
    isEnglishVariant = strName.startsWith(STR_ENGLISH_DERIVATIVE);
    
    if (!isEnglishVariant)
    {
      return true;
    }
    
    // Returns true as soon as any active locale code starts with en_, for example en_GB.
    for (BbLocale activeLocale : activeLocales)
    {
      if (activeLocale.getLocale().startsWith(STR_ENGLISH_DERIVATIVE))
      {
        return true;
      }
    }
    return false;   
  }
}
