/*
 * Renders the control for switching a course's theme. The constructor keeps the course id, its
 * current theme id and a nonce. render() loads all themes and sorts them by localized category,
 * then name. It passes the nonce to client script through on-load snippets and gives the themes
 * and ids to page/courseThemeSwitch.vm.
 */
package blackboard.servlet.renderer.ngui;

import blackboard.data.course.Course;
import blackboard.data.course.CourseTheme;
import blackboard.persist.Id;
import blackboard.platform.course.CourseThemeManager;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.security.NonceUtil;
import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This renderer generates the html for switching between themes on a course.
 * 
 */
public class CourseThemeSwitchRenderer extends BaseRenderer
{
    /**
     * These values are copied from the Course when the renderer is built, so later changes to that
     * Course are not seen.
     */
    private Id _courseId;
    private Id _courseThemeId;
    private String _nonce;

    /**
     * Constructor for stateless renderer. You set the data and let it go.
     * 
     * @param course
     * @param nonce
     */
    public CourseThemeSwitchRenderer(Course course, String nonce)
    {
        _courseId = course.getId();
        _courseThemeId = course.getCourseThemeId();
        _nonce = nonce;
    }

    public void render(Writer w) throws IOException
    {
        CourseThemeManager courseThemeMgr = CourseThemeManager.Factory.getInstance();
        List<CourseTheme> courseThemes = courseThemeMgr.loadAll();
        final BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("coursethemes");
        // The list returned by loadAll is sorted in place. Themes in the same category are ordered
        // by their name key instead.
        Collections.sort(courseThemes, new Comparator<CourseTheme>()
        {
            public int compare(CourseTheme a, CourseTheme b)
          {
              String aKey = a.getCategoryKey();
              String bKey = b.getCategoryKey();
              if (aKey.equals(bKey))
              {
                  aKey = a.getNameKey();
                  bKey = b.getNameKey();
              }
              // Keys resolve through the coursethemes bundle, so the order follows the current
              // language. Two different category keys with the same translation compare as equal.
              String aName = bundle.getString(aKey);
              String bName = bundle.getString(bKey);
              return aName.compareToIgnoreCase(bName);
          }
        });
        
        JspResourceIncludeUtil jspResourceIncludeUtil = JspResourceIncludeUtil.getThreadInstance();
        
        // These on-load snippets give the page's courseTheme object the nonce key and the nonce
        // value as string literals.
        jspResourceIncludeUtil.addOnLoadJsSnippet("courseTheme.nonceKey = '" + NonceUtil.AJAX_NONCE_KEY + "';");
        jspResourceIncludeUtil.addOnLoadJsSnippet("courseTheme.nonceValue = '" + _nonce + "';");
        
        RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("page/courseThemeSwitch.vm");
        
        template.setParameter("courseThemes", courseThemes);
        template.setParameter("courseId", _courseId.toExternalString());
        // When the theme id is not valid, the template gets the literal "default" instead of an
        // external id.
        template.setParameter("courseThemeId", Id.isValid(_courseThemeId) ? _courseThemeId.toExternalString() : "default");
        
        template.evaluate(w);
    }
}
