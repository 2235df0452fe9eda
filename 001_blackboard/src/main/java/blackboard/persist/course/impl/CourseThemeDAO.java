/*
 * Loads CourseTheme records through SimpleCachedDAO, backed by one static CourseThemeCache.
 * loadAll keeps the whole theme list as a single cache entry. On a miss it loads every theme from
 * the database, fills in each theme's navigation colors and preview image, and caches the list
 * before returning a copy. loadById delegates to the parent and fills the colors only when one of
 * them is missing.
 */
package blackboard.persist.course.impl;

import blackboard.data.course.CourseTheme;
import blackboard.persist.AbstractObjectCache;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleCachedDAO;
import blackboard.platform.branding.common.ThemeMenuColorBean;
import blackboard.util.CourseThemeUtil;

import java.util.ArrayList;
import java.util.List;

public class CourseThemeDAO extends SimpleCachedDAO<CourseTheme>
{

  public CourseThemeDAO()
  {
    super(CourseTheme.class, CourseThemeCache.getInstance());
    getDAOSupport().setPermissionTarget("CourseTheme");
  }


  /**
   * Each call returns a new DAO, but every instance shares the same static cache.
   */
  public static CourseThemeDAO get()
  {
    return new CourseThemeDAO();
  }

  /**
   * Need to override loadAll for CourseTheme since branding specific fields
   * need to be populated.
   */
  @Override
  public List<CourseTheme> loadAll() throws PersistenceRuntimeException
  {
    List<CourseTheme> themes = CourseThemeCache.getInstance().getAll();
    // A null from the cache means a miss. Themes are initialized before putAll, so cached entries
    // already carry colors and preview images.
    if(themes == null)
    {
      themes = getDAOSupport().loadAll();
      for (CourseTheme theme : themes)
      {
        _initNavColors(theme);
      }
      CourseThemeCache.getInstance().putAll(themes);
    }

    //Return a copy of the list so callers do not modify the cached list
    return new ArrayList<CourseTheme>(themes);
  }

  /**
   * Again, assumes branding specific fields need to be populated
   */
  @Override
  public CourseTheme loadById(Id id) throws PersistenceRuntimeException,
      KeyNotFoundException
  {
    CourseTheme theme = super.loadById(id);
    // Colors are recomputed only when the foreground or background is null; _initNavColors also
    // resets the preview image source.
    if (null != theme && (null == theme.getNavColorFg() || null == theme.getNavColorBg()))
    {
      _initNavColors(theme);
    }
    return theme;
  }
  
	private void _initNavColors(CourseTheme theme)
	{
		ThemeMenuColorBean menuColors = CourseThemeUtil.getMenuColors(theme);
		// When no menu colors are found, the existing navigation colors are kept, but the preview
		// image is still set.
		if (null != menuColors)
		{
			theme.setNavColorFg(menuColors.getTextColor());
			theme.setNavColorBg(menuColors.getBgColor());
		}
		theme.setPreviewImgSrc(CourseThemeUtil.getThemePreviewImgSrc(theme));
	}

  /**
   * Stores the full theme list as one value under the key COURSE_THEME_LIST, in the cache region
   * named CACHE_NAME.
   */
  static class CourseThemeCache extends AbstractObjectCache<CourseTheme>
  {
    private static final CourseThemeCache COURSE_THEME_CACHE = new CourseThemeCache();
    private static final String CACHE_NAME = "CourseThemeCache";
    private static final String COURSE_THEME_LIST = "CourseThemeList";

    public static final CourseThemeCache getInstance()
    {
      return COURSE_THEME_CACHE;
    }


    @Override
    protected String getCacheName()
    {
      return CACHE_NAME;
    }


    public List<CourseTheme> getAll()
    {
      // The cached value is cast without a check; a miss returns null, which loadAll uses to
      // reload.
      return (List<CourseTheme>)getCache().get(CACHE_NAME, COURSE_THEME_LIST);
    }


    public void putAll(List<CourseTheme> themes)
    {
      getCache().put(CACHE_NAME, COURSE_THEME_LIST, themes);
    }

  }

}
