package blackboard.platform.servlet;

import blackboard.data.course.Course;
import blackboard.db.BbDatabase;
import blackboard.platform.LicenseManagerFactory;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.JsResource;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInManager;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.platform.security.SecurityUtil;
import blackboard.util.FileUtil;
import blackboard.util.IOUtil;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;
import blackboard.util.singleton.Singleton;
import blackboard.util.singleton.SingletonManager;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.hash.Funnel;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.google.common.hash.PrimitiveSink;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * <p>
 * Utility class used to manage <b>JavaScript</b> and <b>CSS</b> includes needed for JSP custom tags.
 * </p>
 */
public class JspResourceIncludeUtil
{
	@SuppressWarnings("synthetic-access")
	private static final ThreadLocal<JspResourceIncludeUtil> THREAD_INSTANCE = new ThreadLocal<JspResourceIncludeUtil>();
	private static String STATIC_RESOURCE_VERSION = null;

  private static final String ERROR_MSG = "JspResourceIncludeUtil is disabled - Check: \n" +
  "a) that this JSP has a top-level page tag, \n" +
  "b) that this JSP doesn't have more than one top-level page tag, \n" +
  "c) that a tag which uses this util is not used outside of the page-level tag.";

  // JS grouping constants
  public static final String GLOBAL_JS_GROUP = "global";
  private static final String JS_CACHE_DIR = "branding/__js__";
  private static final String WEBAPPS_STRING = "/webapps/";
  private static final String PLUGIN_STRING = "plugins";
  private static final String JAVASCRIPT_STRING = "/javascript/";

	/**
	 * This flag lets us determine if the util was started in the correct way.
	 * If it was not, then we "disable" the class and fire an exception if use
	 * is subsequently attempted.
	 */
  private boolean _enabled = false;

	/**
	 * List of paths to all the JavaScript files
	 */
	private final Map<String, String> _jsFiles = new LinkedHashMap<String, String>();

	/**
	 * Map of JS group names to a list of all the paths to the JavaScript files
	 */
	private final Map<String, Set<String>> _jsFileGroups = new HashMap<String, Set<String>>();

	/**
	 * List of paths to all the CSS files
	 */
	private final Map<String, String> _cssFiles = new LinkedHashMap<String, String>();

	/**
	 * Key-value map of JavaScript messages (or variables)
	 */
	private final Map<String, String> _jsMessages = new HashMap<String, String>();

	/**
	 * List of JavaScript that is executed when the page is onLoaded
	 */
	private final List<String> _onLoadJsSnippets = new ArrayList<String>();

	/**
	 * List of JavaScript that is executed when the model object in ajax request is removed from the model
	 */
	private final Map<String, List<String>> _onRemoveObjectJsSnippets;

	/**
	 * Map of JavaScript that must be excuted on onLoad and only once
	 */
	private final Map<String, String> _onLoadUniqueJsSnippets;

	/**
	 * JavaScript that is executed in a request made via ajax, keyed by the widget id.
	 */
  private final Map<String, List<String>> _ajaxRequestJsSnippets;

	/*
	 * List of JavaScript that is executed when the page is onLoaded but runs outside the DWR call batch.
	 */
	private final List<String> _onLoadJsSnippetsNotInDWRBatch = new ArrayList<String>();

	/**
	 * Arbitrary HTML snippets keyed by identifier, each marked as placed at the top or not
	 */
	private final Map<String, HtmlSnippet> _htmlSnippets;

	/*
	 * Inline JavaScript blocks added to the page.
	 */
	private final List<String> _jsBlocks;

	/**
	 * Here we store resource script block entries based on what JS files are included on the output page.
	 */
	private final List<String> _jsResourceBlocks;
	
	/*
	 * Inline CSS blocks added to the page.
	 */
	private final List<String> _cssBlocks;

  private final String _version;

  private boolean _inAjaxMode = false;
  private String  _widgetIdInAjax = null;

  static
  {
    // The grouped JS cache is cleared once per class load, so group files from a previous run are
    // rebuilt on demand.
    clearJsFileCache();
  }

	private JspResourceIncludeUtil()
	{
		_jsBlocks = new ArrayList<String>();
		_jsResourceBlocks = new ArrayList<String>();
		_cssBlocks = new ArrayList<String>();
		_onLoadUniqueJsSnippets = new LinkedHashMap<String, String>();
		_ajaxRequestJsSnippets = new HashMap<String, List<String>>();
		_onRemoveObjectJsSnippets = new HashMap<String, List<String>>();
		_htmlSnippets = new HashMap<String, HtmlSnippet>();

    // The static version is read once per JVM and reused by every instance.
    _version = getStaticResourceVersion();

    _inAjaxMode = false;
    _widgetIdInAjax  = null;
	}

  /**
   * Each thread keeps one instance until releaseThreadInstance is called; with pooled threads,
   * skipping the release leaves the previous request's includes on the thread.
   */
  public static JspResourceIncludeUtil getThreadInstance()
  {
		JspResourceIncludeUtil instance = THREAD_INSTANCE.get();
		
  	if (instance == null)
  	{
			instance = new JspResourceIncludeUtil();
			THREAD_INSTANCE.set(instance);
  	}
  	
  	return instance;
  }

  /**
   * Passing null has the same effect as release, since the next get creates a fresh instance.
   */
  public static void restoreThreadInstance(JspResourceIncludeUtil instance)
  {
		THREAD_INSTANCE.set(instance);
  }

  public static void releaseThreadInstance()
  {
		THREAD_INSTANCE.remove();
  }

  
  /**
   * Get the static resource version number for the current Blackboard Learn instance.
   * The version is the build number, suffixed with the content of the "version" property
   * found in the "config/internal/bb-static-resource.properties" file when that is set and not zero.
   * 
   * @return A string of the static resource version
   */
  public static String getStaticResourceVersion()
  {
    // The lazy initialization is not synchronized, so concurrent first calls may each load the
    // properties file; all compute from the same sources.
    if (STATIC_RESOURCE_VERSION == null)
    {
      STATIC_RESOURCE_VERSION = AccessController.doPrivileged(new PrivilegedAction<String>()
      {
        public String run()
        {
          //Initial value will be base version
          String result = LicenseManagerFactory.getInstance().getBuildNumber(); 

          String additionalVersion = null;
          try
          {
            //Get additional version from provided properties file
            Properties staticResourceProperties = new Properties();
            FileInputStream fis = null;
            try
            {
              fis = new FileInputStream(new File(ConfigurationServiceFactory.getInstance().getBlackboardDir(),
                                                                            "config/internal/bb-static-resource.properties"));
              staticResourceProperties.load(fis);
              additionalVersion = staticResourceProperties.getProperty("version");
            }
            finally
            {
              IOUtil.silentClose(fis);
            }        
          }
          catch (Exception e)
          {
            LogServiceFactory.getInstance().logError("Could not load bb-static-resource.properties", e);          
          }

          //If additional version is not empty nor a zero, we append it to the base version
          if (StringUtil.notEmpty(additionalVersion) && !"0".equals(additionalVersion))
          {
            result = String.format("%s-%s", result, additionalVersion);
          }

          return result;
        }
      });
    }
    return STATIC_RESOURCE_VERSION;
  }

  /**
   * Generates a JS snippet from a template by replacing every '{n}' token with the matching argument.
   * 
   * The tokens get replaced like so:
   * <ul>
   * <li> '{0}' will be replaced by the first argument
   * <li> '{n}' will be replaced by the '(n + 1)-th' argument
   * </ul>
   * A null argument is replaced by an empty string.
   * 
   * It'll also add a ';' to the end of the generated snippet if one does not already end in one (where there may be whitespace
   * afterwards);
   * 
   * @param templatedSnippet The snippet
   * @param args The substitutions
   * @return The generated snippet
   */
  public static String generateJsSnippet(String templatedSnippet, String...args)
  {
    String resultSnippet = templatedSnippet;
    // Tokens are replaced in order, so an argument that itself contains "{1}" is replaced again on
    // the next pass.
    for(int i = 0; i < args.length; i++)
    {
      String arg = args[i];
      if (arg == null)
        arg = "";

      // Arguments are quoted so that "$" or "\" in a value is inserted literally and not read as a
      // group reference.
      resultSnippet = resultSnippet.replaceAll("\\{" + i + "\\}", Matcher.quoteReplacement(arg));
    }

    // A ";" is appended only when the trimmed text does not already end with one, so "a() "
    // becomes "a() ;".
    if(!resultSnippet.trim().endsWith(";"))
      resultSnippet = resultSnippet.concat(";");

    return resultSnippet;
  }

  /**
   * Clear the cache of cached JavaScript files in JS_CACHE_DIR
   */
  public static void clearJsFileCache()
  {
    AccessController.doPrivileged(new PrivilegedAction<Object>() 
    { 
      public Object run()
      {
        try
        {
          boolean isGrouped = shouldGroupJavascriptFiles();
          // if grouping is on, delete js cache
          if(isGrouped)
          {
            File jsCacheDir = new File(FileSystemServiceFactory.getInstance().getVIDataDirectory(), JS_CACHE_DIR);
            
            // A missing cache directory is not an error; a failed delete is logged and does not
            // stop class loading.
            if( jsCacheDir.exists() )
            {
              if (!FileUtil.delete(jsCacheDir))
                throw new IOException("Error deleting JS dir: \"" + jsCacheDir + "\"");
            }               
          }
        }
        catch (Exception e)
        {
          LogServiceFactory.getInstance().logError("Couldn't clear out JavaScript cache", e);
        }
        return null; 
      }
    });
   
  }
  
  /**
   * Get JS grouping property from Blackboard
   * @return true if local property is set;  otherwise returns false
   */
  private static boolean shouldGroupJavascriptFiles()
  {
    ConfigurationService configSvc = ConfigurationServiceFactory.getInstance();
    return Boolean.parseBoolean(configSvc.getBbProperty("bbconfig.group.javascript.files", "false"));
  }

	public boolean isEnabled()
	{
		return _enabled;
	}
	
	public Map<String, Set<String>> getJsFileGroups()
	{
	  return _jsFileGroups;
	}

  public Map<String, String> getJsFiles()
  {
    // Each call appends resource blocks again and regroups, so calling this more than once
    // duplicates entries in _jsResourceBlocks.
    generateJsResourceBlocks();
    generateJsGroups();

		return _jsFiles;
	}

	private void generateJsResourceBlocks()
	{
		for (String scriptKey : _jsFiles.keySet())
		{
			String resourceScriptBlock = JsResource.getResourcesScriptBlock(_jsFiles.get(scriptKey));
			if (StringUtil.notEmpty(resourceScriptBlock))
			{
				_jsResourceBlocks.add(resourceScriptBlock);
			}
		}
	}

	/**
	 * Iterates through _jsFileGroups, performing the following:
	 * (1) Concatenates the JS file names in the group and hashes the resulting string
	 * (2) Checks for the existence of this file in the cache directory
	 * (3) Generates the file if it is not present
	 */
	private void generateJsGroups()
	{
		boolean shouldGroup = shouldGroupJavascriptFiles();
		if (shouldGroup && !_jsFileGroups.isEmpty())
		{
			for (Map.Entry<String, Set<String>> jsGroup : _jsFileGroups.entrySet())
			{
				// Hold onto original js for group; if the group fails to be created we will use
				// this as a backup
				Map<String, String> originalJsFiles = new LinkedHashMap<String, String>();
				// The snapshot is taken per group, after earlier groups in this loop have already
				// replaced their members, so a failed group reverts only its own changes.
				originalJsFiles.putAll(_jsFiles);

				boolean success = generateSingleJsGroup(jsGroup);

				// If for some reason the group doesn't generate, revert to original files (backup)
				if (!success)
				{
					// On failure the group's placeholder key is dropped from the snapshot, so the
					// page falls back to the group's individual files and never emits the bare
					// group name as a script URL.
					originalJsFiles.remove(jsGroup.getKey());
					_jsFiles.clear();
					_jsFiles.putAll(originalJsFiles);
				}
			}
		}
	}

	private boolean generateSingleJsGroup(Map.Entry<String, Set<String>> jsGroup)
	{
		// Concatenate the filenames of the js within this group to make
		// a hash which represents this given group
		StringBuilder fileNames = new StringBuilder();
		final List<String> jsPaths = new ArrayList<String>();
		for (String jsFile : jsGroup.getValue())
		{
			// Removing each member from _jsFiles here is what takes the grouped files out of the
			// page's individual script list; a member already removed by an earlier group or never
			// added is skipped, so it adds nothing to the hash or to the concatenated file.
			String jsFileUrl = _jsFiles.remove(jsFile);
			if (jsFileUrl != null)
			{
				fileNames.append(jsFileUrl);
				jsPaths.add(jsFileUrl);
			}
		}

		File cacheDir;
		try
		{
			cacheDir = new File(FileSystemServiceFactory.getInstance().getVIDataDirectory(), JS_CACHE_DIR);
		}
		catch (Exception e)
		{
			LogServiceFactory.getInstance().logDebug("Couldn't cache JavaScript", e);
			return false;
		}

		// The cache file name depends only on the ordered member URLs, version query included, so
		// the same set of files in the same order maps to the same file, and a change of version
		// yields a new file name rather than reusing stale content.
		String cachedFileName = SecurityUtil.getHashValue(fileNames.toString()) + ".js";
		final File cacheFile = new File(cacheDir, cachedFileName);

		try
		{
			// Create the cache directory if it does not exist and
			// create the grouped JS file if it has not been created yet,
			// inside a privileged block.
			AccessController.doPrivileged(new PrivilegedExceptionAction<Object>()
			{
				public Object run() throws Exception
				{
					createGroupedJsFile(jsPaths, cacheFile);
					return null;
				}
			});

		}
		catch (Exception e)
		{
			LogService log = LogServiceFactory.getInstance();

			log.logDebug("Couldn't cache JavaScript", e);
			return false;
		}

		// Puts the versioned cached filename to _jsFiles
		_jsFiles.put(jsGroup.getKey(), String.format("/%s/%s?v=%s", JS_CACHE_DIR, cachedFileName, _version));

		return true;
	}

	/**
	 * Create an individual Js group file
	 * 
	 * @param jsPaths
	 * @param cacheFile
	 * @throws IOException
	 */
	private void createGroupedJsFile(List<String> jsPaths, File cacheFile) throws IOException
	{
		// An existing cache file is reused as is; its content is never compared with the current
		// sources, so stale content only goes away through clearJsFileCache or a change in file
		// name.
		if (!cacheFile.exists())
		{
			// This group hasn't been generated so generate it
			File cacheDir = cacheFile.getParentFile();
			if (!cacheDir.exists() && !cacheDir.mkdirs())
				throw new IOException("Couldn't create cache directory: \"" + cacheDir + "\"");

			Singleton lock = null;
			FileChannel source = null;
			FileChannel destination = null;
			try
			{
				// use hashed filename as identifier
				String uniqueId = SecurityUtil.getHashValue(cacheFile.getAbsolutePath());
				lock = SingletonManager.getInstance(uniqueId);

				// The lock is keyed by a hash of the cache file's absolute path, so two writers of
				// the same group file exclude each other while different groups proceed
				// independently.
				if (!lock.isLockGranted())
				{
					String msg = "Failed to get lock on " + cacheFile.getAbsolutePath();
					LogServiceFactory.getInstance().logDebug(msg);
					throw new IOException(msg);
				}

				try
				{
					destination = new FileOutputStream(cacheFile).getChannel();

					// Track the position in the destination file where the next source is written
					long prevPoint = 0;
					for (String url : jsPaths)
					{
						File originalJsFile = new File(calculateAbsoluteJsFilePath(url));

						try
						{
							source = new FileInputStream(originalJsFile).getChannel();

              // Each source is written at the running offset rather than at the channel's
              // position; for example files of 1200 and 800 bytes land at offsets 0 and 1200,
              // giving a 2000-byte group file.
              destination.transferFrom(source, prevPoint, source.size());

							prevPoint += source.size();
						}
						catch (Exception e)
						{
							LogServiceFactory.getInstance().logWarning("Problem loading JavaScript file at: " + url, e);
							throw e;
						}
						finally
						{
              IOUtil.silentClose(source);
						}
					} // for loop

					// Set the last modified date of the new cache file to 0
					if (!cacheFile.setLastModified(0))
					{
						String msg = "Could not set the last modified date of the cached JS file \"%s\". This may have an adverse HTTP performance impact.";
						LogServiceFactory.getInstance().logWarning(String.format(msg, cacheFile.toString()));
					}
				}
				catch (Exception e)
				{
					LogServiceFactory.getInstance().logError("Couldn't generate group cache JavaScript file: \"" + cacheFile + "\"", e);
					// A partly written group file is deleted before rethrowing, because the
					// cacheFile.exists() check above would otherwise treat it as complete on every
					// later request.
					if (!cacheFile.delete())
						LogServiceFactory.getInstance().logError("Couldn't delete corrupt cached JavaScript file: \"" + cacheFile + "\"");
					throw e;
				}
			}
			finally
			{
        IOUtil.silentClose(destination);

				// The lock is released only if it was granted, so a failed acquisition never
				// removes a lock file held by another writer.
				if (lock != null && lock.isLockGranted())
				{
					lock.close();
					lock.removeLockFile();
				}
			}
		}
	}
	
	/**
	 * Given a versioned URL, calculate the path to the actual file
	 * 
	 * @param relativeUrl
	 * @return the absolute file path, or an empty string if it couldn't be determined
	 */
	public static String calculateAbsoluteJsFilePath(String relativeUrl)
	{
	  StringBuilder fullPath = new StringBuilder();
	  // Only FileSystemException is caught; without a current request the result is an empty path,
	  // which then fails when the grouped file is read.
	  try
	  {
		  HttpServletRequest request = ContextManagerFactory.getInstance().getContext().getRequest();

			if (request != null)
			{
				// The URL must carry a "?v=" query as added by addJsFile, otherwise indexOf
				// returns -1 and substring throws; the version is dropped so that only the file
				// path remains.
				String url = relativeUrl.substring(0, relativeUrl.indexOf("?v="));

				// Only URLs that start with "/javascript/" resolve under the docs directory; a URL
				// that matches neither branch leaves the path empty.
				if (url.indexOf(JAVASCRIPT_STRING) == 0)
				{
					FileSystemService fss = FileSystemServiceFactory.getInstance();

					fullPath.append(fss.getDocsDirectory()).append(url);
				}
        else if (url.indexOf(WEBAPPS_STRING) >= 0)
        {
          // file served by a web app or plugin
          String appProjectName = url.substring(url.indexOf(WEBAPPS_STRING) + WEBAPPS_STRING.length());
          // The project name is the path segment after "/webapps/", for example
          // "/webapps/foo/js/a.js" gives "foo" and jsF "js/a.js"; a URL with no slash after the
          // name throws here.
          appProjectName = appProjectName.substring(0, appProjectName.indexOf('/'));
          
          ServletContext servletContext = request.getServletContext();
  
          PlugInManager pim = PlugInManagerFactory.getInstance();
          PlugIn plugIn = pim.getPlugIn(WEBAPPS_STRING + appProjectName);
          String jsF = url.substring(url.indexOf(appProjectName)
            + appProjectName.length() + 1);
          boolean found = false;

          if(plugIn != null)
          {
            fullPath.append(pim.getPlugInDir(plugIn));
            fullPath.append("/webapp/");
            fullPath.append(jsF);
            
            File fp = new File(fullPath.toString());
            found = fp.exists();
          }
          // If the plugin directory does not hold the file, or no plugin matches, the application
          // root is used when it lies under a plugins path and the URL names the default database
          // instance; otherwise the Blackboard directory is used.
          if(!found)
          {
            // fall back to the application root or the Blackboard directory
            String appRoot = servletContext.getRealPath("/");
            if((appRoot.indexOf(PLUGIN_STRING) >= 0) && 
                  StringUtil.indexOfIgnoreCase(url, BbDatabase.getDefaultInstanceName()) >= 0)
            {
              fullPath.append(appRoot);
              fullPath.append(jsF);
            }
            else
            {
              fullPath.append(ConfigurationServiceFactory.getInstance().getBlackboardDir()).append(url);
            }
          }
        }
			}
	  }
		catch (FileSystemException e)
		{
			LogServiceFactory.getInstance().logWarning("Failed to get docs directory.", e);
		}

		return fullPath.toString();
	}

	public Map<String, String> getCssFiles()
	{
		return _cssFiles;
	}

  public String getPrintCssFile()
  {
    StringBuilder printCssFile = new StringBuilder("/");
    printCssFile.append("ui/styles/print.css");

    printCssFile.append("?v=").append(_version);

    return printCssFile.toString();
  }

	public Map<String, String> getJsMessages()
	{
		return _jsMessages;
	}

	public Map<String, HtmlSnippet> getHtmlSnippets()
	{
		return _htmlSnippets;
	}

	public List<String> getOnLoadUniqueJsSnippets()
	{
		return new ArrayList<String>(_onLoadUniqueJsSnippets.values());
	}

	public List<String> getOnLoadJsSnippets() 
	{
    return _onLoadJsSnippets;
	}
  
  public List<String> getAjaxRequestJsSnippets(String widgetId)
  {
    return _ajaxRequestJsSnippets.get(widgetId);
  }
  
  /**
   * Called to get the list of JS to be executed on removal of a model object.
   * Snippets are added by calling {@link #addOnRemoveObjectJsSnippet(String)}.
   * @return the snippets stored under the given key, or null if there are none
   */
  public List<String> getOnRemoveObjectJsSnippets(String widgetId)
  {
    return _onRemoveObjectJsSnippets.get(widgetId);
  }

	/*
	 * Get a list of JavaScript that is executed when the page is onLoaded but runs outside the DWR call batch.
	 */
	public List<String> getOnLoadJsSnippetsNotInDWRBatch()
	{
		return _onLoadJsSnippetsNotInDWRBatch;
	}

	public List<String> getJsBlocks()
	{
		return _jsBlocks;
	}

	public List<String> getJsResourceBlocks()
	{
		return _jsResourceBlocks;
	}

	public List<String> getCssBlocks()
	{
		return _cssBlocks;
	}

	public void setEnabled(boolean enabled)
	{
		_enabled = enabled;
	}

  
  /* AJAX Mode. This section tracks whether CSS/JS is being included while
   * responding to an AJAX request, and for which widget.
   */
  public boolean isInAjaxMode()
  {
    return _inAjaxMode;
  }
  
  public void setInAjaxMode(boolean inAjaxMode)
  {
    _inAjaxMode = inAjaxMode;
  }

  public void setWidgetIdInAjax(String widgetRenderedInAjax)
  {
    // Only the first widget id is kept until unSetWidgetRenderedInAjax clears it; nested calls do
    // not replace it.
    if(_widgetIdInAjax == null) 
    {
      _widgetIdInAjax = widgetRenderedInAjax;
    }
  }

  public void unSetWidgetRenderedInAjax()
  {
    if(_widgetIdInAjax != null) _widgetIdInAjax = null;
  }

  // when a widget is asked to render itself, this enables
  // the widget to check on whether or not it should be done in AJAX
  public boolean renderWidget()
  {
    // Outside ajax mode everything renders; inside it, only while a widget id is set.
    return (!_inAjaxMode || (_inAjaxMode && _widgetIdInAjax != null));
  }

  public boolean widgetIdInAjaxSet()
  {
    return _widgetIdInAjax != null;
  }

	public void addCssFile(String path)
	{
		addCssFile(path, null);
	}

	/**
	 * Allow to insert a CSS file to the list at a certain position. This allows
	 * CSS overrides.
	 * 
	 * @param path
	 * @param immediatelyAfterCss
	 */
	public void addCssFileAfterAnother(String path, String immediatelyAfterCss)
	{
	  Preconditions.checkArgument(StringUtil.notEmpty(path));
	  
	  checkEnabled();
	  
	  // The map is rebuilt to place the new file right after the named one; when that name is
	  // absent the file goes last.
	  Map<String, String> previousCssFiles = Maps.newLinkedHashMap(_cssFiles);
	  _cssFiles.clear();
	  
	  for (Map.Entry<String, String> cssEntry : previousCssFiles.entrySet())
	  {
	    String key = cssEntry.getKey();
	    _cssFiles.put(key, cssEntry.getValue());

	    if (StringUtil.isEqual(key, immediatelyAfterCss))
	    {
        // The later addCssFile for the same path only updates the URL, so the inserted position
        // stands.
        addCssFile(path);
	    }
	  }

	  addCssFile(path);
	}

	public void addCssFile(String path, String b2version)
	{
		checkEnabled();
		StringBuilder actualPath = new StringBuilder(path);
		// The version joins with "&" when the path already has a query, for example "a.css?x=1"
		// becomes "a.css?x=1&v=<version>".
		if (path.indexOf("?") >= 0)
		{
			actualPath.append("&v=").append(_version);
		}
		else
		{
			actualPath.append("?v=").append(_version);
		}

		if (b2version != null)
		{
			actualPath.append("_").append(b2version);
		}

		_cssFiles.put(path, actualPath.toString());
	}

	public void addJsFile(String path)
	{
		addJsFile(path, null);
	}

	/**
   * Add a JS file include location.
   * 
   * A path without a leading '/' is treated as relative to the current context path.
   * Local paths under '/webapps/' or relative paths get the plugin version appended to their version.
   * 
   * @param path
   * @param group
   */
	public void addJsFile(String path, String group)
	{
		checkEnabled();

		boolean isLocal = true;
		String versionSuffix = null;

		StringBuilder actualPath = new StringBuilder();

		boolean noSlash = !path.startsWith("/");
    if (noSlash || path.startsWith(WEBAPPS_STRING))
    {
			HttpServletRequest request = ContextManagerFactory.getInstance().getContext().getRequest();
			if (request != null)
			{
				// We will be adding the context path to 'relative' path prefixed patch
        // and also use it to check that we are dealing with a local plugin
				isLocal = UrlUtil.isLocal(request.getServerName(), path);
				if (isLocal)
				{
					String ctxPath = request.getContextPath();

					// Determine the plugin path: the context path for relative paths or paths under it,
					// otherwise the "/webapps/<name>" prefix of the path
					String pluginPath = null;
					// Relative paths, and paths under the current context path, take their plugin
					// version from the context's plugin.
					if (noSlash || path.startsWith(ctxPath))
					{
            pluginPath = ctxPath;
					}
					else
					{
						// Searching from index 9 skips the "/webapps/" prefix, so the plugin path
						// is "/webapps/<name>"; a path with no slash after the name gets no plugin
						// version suffix.
						int pathEnd = path.indexOf('/', 9); // 9 = length("/webapps/")
						if (pathEnd != -1)
						{
              pluginPath = path.substring(0, pathEnd);
						}
					}

					if (pluginPath != null)
					{
            PlugIn plugIn = PlugInManagerFactory.getInstance().getPlugIn(pluginPath);
						if (plugIn != null)
						{
							versionSuffix = plugIn.getVersion().toString();
						}
					}

					if (noSlash)
					{
						// DI-Location #1 : prepend portal context-path
						actualPath.append(ctxPath);
					}
				}
			}
			
			// A relative path gets "/" after the context path; when the request is missing,
			// isLocal stays true, so only "/" is prepended with no context path.
			if (noSlash && isLocal)
			{
				// DI-Location #2 : Prepend relative path
        actualPath.append("/");			
			}
		}

		actualPath.append(path);

		if (path.indexOf("?") >= 0)
		{
			actualPath.append("&v=").append(_version);
		}
		else
		{
			actualPath.append("?v=").append(_version);
		}

		if (versionSuffix != null)
		{
			actualPath.append("_").append(versionSuffix);
		}

		// A pinned scriptaculous file is replaced by the individual scriptaculous files
		if (path.contains("version_pinned_scriptaculous.js"))
		{
			addJsFile("/javascript/scriptaculous/builder.js", "scriptaculous");
			addJsFile("/javascript/scriptaculous/effects.js", "scriptaculous");
			addJsFile("/javascript/scriptaculous/dragdrop.js", "scriptaculous");
			addJsFile("/javascript/scriptaculous/controls.js", "scriptaculous");
			addJsFile("/javascript/scriptaculous/slider.js", "scriptaculous");
			return;
		} // if this path contains version_pinned_scriptaculous.js
		// all files that contain "scriptaculous" in their path should be grouped together
		else if (path.contains("scriptaculous"))
		{
			group = "scriptaculous";
		}
		// If a group is given to this file, add it to that group's list, or create a new group if it doesn't
		// exist and add it to that group's list
		if (StringUtil.notEmpty(group))
		{
			registerJsInGroup(path, group);
		}

		// Add the path to the full list of scripts whether it is in a group or currently ungrouped
		_jsFiles.put(path, actualPath.toString());
	}

	// Add path to appropriate group, or create a new group
	private void registerJsInGroup(String path, String group)
	{
		// With grouping off, the group argument is ignored and the file stays an individual
		// include.
		boolean shouldGroup = shouldGroupJavascriptFiles();
		// If the admin wants to group js files,
		// create an entry for a new group if the group
		// doesn't already exist.
		// Add this file to the group
		// All final concatenation of files happens during #generateJsGroups
		if (shouldGroup)
		{
			Set<String> jsGroup = _jsFileGroups.get(group);
			if (jsGroup == null)
			{
				jsGroup = new LinkedHashSet<String>();
				_jsFileGroups.put(group, jsGroup);
				// This will be in the list of js files
				// but reassigned to the generated name
				// in #generateJsGroups
				_jsFiles.put(group, group);
			}
			jsGroup.add(path);
		}
	}

  public void addOnLoadJsSnippetNotInDWRBatch(String snippet)
  {
    addOnLoadJsSnippet(snippet, true, false);
  }
  
  /**
   * This method is used to add a JS snippet that is executed on removal of a
   * model object in an ajax request.
   * 
   * @param snippet
   * 
   */
  public void addOnRemoveObjectJsSnippet(String snippet)
  {
    addOnLoadJsSnippet(snippet, false, true);
  }
  
	/**
	 * This method is used to add a JS snippet which has to be executed
	 * only once even if it is added by multiple requests, by
	 * overwriting the previous one's value. If you want to execute all of
	 * them even if they are added by multiple requests then use
	 * {@link #addOnLoadJsSnippet(String)}
	 * 
	 * @param key
	 * @param snippet
	 */
  public void addOnLoadUniqueJsSnippet(String key, String snippet)
  {
    _onLoadUniqueJsSnippets.put(key, snippet);
  }

	/**
	 * Add a snippet to the JavaScript that is executed when the page is
	 * onLoaded
	 * 
	 * @param snippet
	 */
  public void addOnLoadJsSnippet(String snippet)
  {
    addOnLoadJsSnippet(snippet, false, false);
  }

	private void addOnLoadJsSnippet(String snippet, boolean withinDWRBatch,
      boolean onRemoveObjectJs)
  {
    checkEnabled();
    String toAdd = snippet;

    if (!snippet.trim().endsWith(";"))
      toAdd += ';';

    if (onRemoveObjectJs)
    {
      // All on-remove snippets are stored under the single key "onLoad", whatever widget id a
      // caller later passes to getOnRemoveObjectJsSnippets.
      List<String> removeSnippets = _onRemoveObjectJsSnippets
          .get("onLoad");

      if (removeSnippets == null)
      {
        removeSnippets = new ArrayList<String>();
        _onRemoveObjectJsSnippets.put("onLoad",
            removeSnippets);
      }

      removeSnippets.add(toAdd);
      return;
    }

    // If we are here at the time of ajax request, add the onLoad snippet to a
    // different collection, keyed by the widget id
    if (isInAjaxMode() && widgetIdInAjaxSet())
    {
      // The fallback to "default" is never used here, because widgetIdInAjaxSet() already requires
      // a non-null widget id.
      String key = _widgetIdInAjax != null ? _widgetIdInAjax : "default";

      List<String> ajaxSnippets = _ajaxRequestJsSnippets.get(key);

			if (ajaxSnippets == null)
			{
				ajaxSnippets = new ArrayList<String>();
				_ajaxRequestJsSnippets.put(key, ajaxSnippets);
			}

      ajaxSnippets.add(toAdd);
    }
    else
    {
			// When withinDWRBatch is true the snippet goes to the "not in DWR batch" list; the
			// flag name is the reverse of the list it selects.
			Collection<String> snippets = withinDWRBatch ? _onLoadJsSnippetsNotInDWRBatch : _onLoadJsSnippets;
			snippets.add(toAdd);
		}
	}

	/**
	 * Add a snippet to the JavaScript that is executed when the page is
	 * onLoaded
	 * 
	 * @param templatedSnippet
	 *            The snippet, with '{n}' instances to be replaced by the n value of the arguments passed to this function
	 * @param args
	 *            The arguments
	 */
	public void addOnLoadJsSnippet(String templatedSnippet, String... args)
	{
		checkEnabled();
		// Unlike the single-argument overload, templated snippets always go to the page onload
		// list, even in ajax mode.
		_onLoadJsSnippets.add(generateJsSnippet(templatedSnippet, args));
	}

	/**
	 * Adds an HTML snippet under the given identifier.
	 */
	public void addHtmlSnippet(String identifier, String htmlSnippet, boolean top)
	{
		checkEnabled();
		_htmlSnippets.put(identifier, new HtmlSnippet(htmlSnippet, top));
	}

	/**
	 * Add a javascript block.
	 */
	public void addJsBlock(String blocks)
	{
		checkEnabled();
		_jsBlocks.add(blocks);
	}

	/**
	 * Add a CSS block.
	 */
	public void addCssBlock(String blocks)
	{
		checkEnabled();
		_cssBlocks.add(blocks);
	}

	/**
	 * Add a message to the JavaScript bundle.
	 * 
	 * @param bundle
	 * @param bundleKey
	 * @param unqiueKey
	 */
	public void addJsBundleMessage(BbResourceBundle bundle, String bundleKey, String unqiueKey)
	{
		checkEnabled();
		_jsMessages.put(unqiueKey, JsResource.encode(bundle.getString(bundleKey)));
	}

	public void addJsBundleMessage(BbResourceBundle bundle, String bundleKey)
	{
		addJsBundleMessage(bundle, bundleKey, bundleKey);
	}

	public void addJsBundleMessage(String uniqueKey, String value)
	{
		checkEnabled();
		_jsMessages.put(uniqueKey, JsResource.encode(value));
	}

	public void addJsBundleMessages(Map<String, String> jsMsgs)
	{
		checkEnabled();
		_jsMessages.putAll(jsMsgs);
	}

	public String getCourseOrgString()
	{
		Course course = ContextManagerFactory.getInstance().getContext().getCourse();

		BundleManager mgr = BundleManagerFactory.getInstance();

		String courseOrgStr = mgr.getBundle("common").getString("common.service_level_label.organization");
		// With no course in context an empty string is returned; community courses keep the
		// organization label and all others get the course label.
		if (course == null)
		{
			courseOrgStr = "";
		}
		else if (course.getServiceLevelType() != Course.ServiceLevel.COMMUNITY)
		{
			courseOrgStr = mgr.getBundle("common").getString("common.service_level_label.course");
		}

		return courseOrgStr;
	}

	/**
	 * Merge another JspResourceIncludeUtil object with this one.
	 * 
	 * @param includes
	 */
	public void merge(JspResourceIncludeUtil includes)
	{
		checkEnabled();

		// Map entries from the other instance overwrite entries with the same key here, lists are
		// appended, and whole groups or widget lists with the same key are replaced, not combined.
		_jsFiles.putAll(includes._jsFiles);
		_jsFileGroups.putAll(includes._jsFileGroups);
		_cssFiles.putAll(includes._cssFiles);
		_jsMessages.putAll(includes._jsMessages);

		_onLoadJsSnippets.addAll(includes._onLoadJsSnippets);

		_onLoadUniqueJsSnippets.putAll(includes._onLoadUniqueJsSnippets);
		_ajaxRequestJsSnippets.putAll(includes._ajaxRequestJsSnippets);
		_onRemoveObjectJsSnippets.putAll(includes._onRemoveObjectJsSnippets);

		_onLoadJsSnippetsNotInDWRBatch.addAll(includes._onLoadJsSnippetsNotInDWRBatch);

		_htmlSnippets.putAll(includes._htmlSnippets);

		_jsBlocks.addAll(includes._jsBlocks);
		_jsResourceBlocks.addAll(includes._jsResourceBlocks);
		_cssBlocks.addAll(includes._cssBlocks);
	}

	private void checkEnabled()
	{
		// Every add method needs the instance to be enabled first, since the util is set up by a
		// page-level tag; addOnLoadUniqueJsSnippet has no such check.
		if (!_enabled)
			throw new IllegalStateException(ERROR_MSG);
	}

  @Override
	public boolean equals(Object obj)
	{
		if (obj == this)
			return true;
		
		if (obj instanceof JspResourceIncludeUtil)
		{
			JspResourceIncludeUtil includeUtil = (JspResourceIncludeUtil) obj;
			
			// Equality compares 128-bit hashes of the contents rather than the fields themselves;
			// goodFastHash uses a seed chosen per JVM run, so hash values are not stable across
			// restarts.
			return includeUtil.hash().equals(hash());
		}
		
		return false;
	}
	
  @Override
	public int hashCode()
	{
		return hash().asInt();
	}

  /**
	 * Create a non-cryptographic-strength hashcode for the object based on the values we hold.
	 * Internally, we make use of the safe* methods which are wrappers for the underlying putX
	 * methods to protect against nulls. 
	 * 
	 * @return the hash of this object's values
	 */
	public HashCode hash()
	{
		HashFunction hashFunction = Hashing.goodFastHash(128);
		Hasher hasher = hashFunction.newHasher();

		hasher.putBoolean(_enabled);
		safePutString(hasher, _version);
		hasher.putBoolean(_inAjaxMode);
		safePutString(hasher, _widgetIdInAjax);

		hasher.putObject(_jsFiles, StringMapFunnel.INSTANCE);
		hasher.putObject(_jsFileGroups, StringIterableMapFunnel.INSTANCE);
		hasher.putObject(_cssFiles, StringMapFunnel.INSTANCE);
		hasher.putObject(_jsMessages, StringMapFunnel.INSTANCE);
		hasher.putObject(_onLoadJsSnippets, StringCollectionFunnel.INSTANCE);
		hasher.putObject(_onLoadUniqueJsSnippets, StringMapFunnel.INSTANCE);
		hasher.putObject(_ajaxRequestJsSnippets, StringIterableMapFunnel.INSTANCE);
		hasher.putObject(_onRemoveObjectJsSnippets, StringIterableMapFunnel.INSTANCE);
		hasher.putObject(_onLoadJsSnippetsNotInDWRBatch, StringCollectionFunnel.INSTANCE);

		// Html snippets are hashed in HashMap iteration order.
		for(Map.Entry<String, HtmlSnippet> entry : _htmlSnippets.entrySet())
		{
			safePutString(hasher, entry.getKey());
			hasher.putObject(entry.getValue(), HtmlSnippetFunnel.INSTANCE);
		}

		hasher.putObject(_jsBlocks, StringCollectionFunnel.INSTANCE);
		hasher.putObject(_jsResourceBlocks, StringCollectionFunnel.INSTANCE);
		hasher.putObject(_cssBlocks, StringCollectionFunnel.INSTANCE);

		return hasher.hash();
	}

	/**
	 * Add a CharSequence to a PrimitiveSink in a null safe manner 
	 * 
	 * @param sink - PrimitiveSink
	 * @param sequence - A CharSequence to be added to the PrimitiveSink
	 */
	private static void safePutString(PrimitiveSink sink, CharSequence sequence)
	{
		// A null is skipped without adding a marker, so a null and a missing value hash the same.
		if(null != sequence)
			sink.putString(sequence, Charsets.UTF_8);
	}

	/**
	 * Enum of Funnel objects for putting to a PrimitiveSink
	 */
	private static enum StringCollectionFunnel implements Funnel<Collection<String>>
	{
		INSTANCE;

		@Override
		public void funnel(Collection<String> from, PrimitiveSink into)
	  {
			for(String element : from)
		  {
			  safePutString(into, element);
		  }
	  }
	}

	/**
	 * Enum of Funnel objects for putting to a PrimitiveSink
	 */
	private static enum StringMapFunnel implements Funnel<Map<String, String>>
	{
		INSTANCE;

		@Override
		public void funnel(Map<String, String> from, PrimitiveSink into)
		{
			for(Map.Entry<String, String> entry : from.entrySet())
			{
				safePutString(into, entry.getKey());
				safePutString(into, entry.getValue());
			}
		}
	}

	/**
	 * Enum of Funnel objects for putting to a PrimitiveSink
	 */
	private static enum StringIterableMapFunnel implements Funnel<Map<String, ? extends Collection<String>>>
	{
		INSTANCE;

		@Override
		public void funnel(Map<String, ? extends Collection<String>> from, PrimitiveSink into)
		{
			for(Map.Entry<String, ? extends Collection<String>> entry : from.entrySet())
			{
				// Keys are put without a null check here, so a null key in a hashed map of lists
				// throws from putString.
				into.putString(entry.getKey(), Charsets.UTF_8);

				for(String value : entry.getValue())
				{
					safePutString(into, value);
				}
			}
		}
	}

	/**
	 * Enum of Funnel objects for putting to a PrimitiveSink
	 */
	private static enum HtmlSnippetFunnel implements Funnel<HtmlSnippet>
	{
		INSTANCE;

		@Override
		public void funnel(HtmlSnippet from, PrimitiveSink into)
		{
			safePutString(into, from.getContent());
			into.putBoolean(from.getTop());
		}
	}

  public static class AjaxUtil
  {
    public static final String AJAX_MODE = "ajaxMode";
  
		public static final String LIST_AJAX_MODE_SUFFIX_MARQUEE_TEXT_PART1 = "TEXT--";
		public static final String LIST_AJAX_MODE_SUFFIX_MARQUEE_TEXT_PART2 = ">";
 	  public static final String LIST_AJAX_MODE_SUFFIX_MARQUEE_TEXT = LIST_AJAX_MODE_SUFFIX_MARQUEE_TEXT_PART1 +
		                                                                LIST_AJAX_MODE_SUFFIX_MARQUEE_TEXT_PART2;

		public static final String LIST_AJAX_MODE_START_MARQUEE_TEXT_PART1 = "<";
		public static final String LIST_AJAX_MODE_START_MARQUEE_TEXT_PART2 = "!--START";
	  public static final String LIST_AJAX_MODE_START_MARQUEE_TEXT = LIST_AJAX_MODE_START_MARQUEE_TEXT_PART1 +
	                                                                   LIST_AJAX_MODE_START_MARQUEE_TEXT_PART2;

		public static final String LIST_AJAX_MODE_END_MARQUEE_TEXT_PART1 = "<";
		public static final String LIST_AJAX_MODE_END_MARQUEE_TEXT_PART2 = "!--END";
	  public static final String LIST_AJAX_MODE_END_MARQUEE_TEXT = LIST_AJAX_MODE_END_MARQUEE_TEXT_PART1 +
	                                                                 LIST_AJAX_MODE_END_MARQUEE_TEXT_PART2;

    public static boolean isPageRequestInAjaxMode(HttpServletRequest request)
    {
      // Any non-empty "ajaxMode" parameter counts as ajax mode; its value is the widget id.
      return StringUtil.notEmpty(UrlUtil.getRequestParameter(request, AJAX_MODE));
    }

    public static String getWidgetIdInAjaxMode(HttpServletRequest request)
    {
      String paramValue = UrlUtil.getRequestParameter(request, AJAX_MODE);
      return (StringUtil.isEmpty(paramValue) ? null : paramValue);
    }
  }
}
