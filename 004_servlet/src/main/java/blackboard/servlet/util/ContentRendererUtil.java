package blackboard.servlet.util;

import blackboard.base.FormattedText;
import blackboard.base.GenericFieldComparator;
import blackboard.data.content.AbstractContentFile;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.data.content.ContentHandlerWrapper;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.CourseToolUtil;
import blackboard.data.navigation.CourseNavigationApplicationType;
import blackboard.data.navigation.CourseToc;
import blackboard.data.navigation.NavigationApplicationUtil;
import blackboard.data.navigation.Tab;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.ContentFileDbLoader;
import blackboard.persist.navigation.CourseTocDbLoader;
import blackboard.platform.BbServiceException;
import blackboard.platform.ContentWrapperHelper;
import blackboard.platform.LicenseComponent;
import blackboard.platform.content.ContentFileHelper;
import blackboard.platform.content.CourseLinkHelper;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.manager.MetadataManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.UnsetContextException;
import blackboard.platform.course.CourseEntitlement;
import blackboard.platform.coursecontent.CourseContentManagerFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.CourseContentFileManager;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.JsResource;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.itemanalysis.ItemAnalysisService;
import blackboard.platform.itemanalysis.ItemAnalysisServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.ContentHandler;
import blackboard.platform.plugin.ContentHandlerInfo;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInManager;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.platform.proxytool.ProxyToolUtil;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.UrlParameterLock;
import blackboard.portal.servlet.TabPortalRequestContext;
import blackboard.servlet.data.ContentFileLocation;
import blackboard.servlet.data.FileLocation;
import blackboard.servlet.data.WysiwygText;
import blackboard.servlet.data.ngui.ContextMenuItem;
import blackboard.servlet.renderer.ngui.ContextMenuRenderer;
import blackboard.servlet.renderer.ngui.ContextMenuRendererFactory;
import blackboard.servlet.tags.ngui.contentlist.ContentListTag;
import blackboard.text.content.ContentUtil;
import blackboard.text.html.EmbeddedObject;
import blackboard.util.BundleUtil;
import blackboard.util.RequestUtil;
import blackboard.util.StringUtil;
import blackboard.util.URLUTF8Encoder;
import blackboard.util.UnitUtil;
import blackboard.util.UrlUtil;
import blackboard.util.XSSUtil;
import blackboard.util.resolver.Resolver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Contains HTML rendering code for Content items in Blackboard.
 * <p>
 * Although this class has several public methods, it is an internal implementation class.
 * The public methods are necessary because they are invoked from Content JSPs.
 * <p> 
 * The range of methods must all be <code>public static</code> so they can be easily invoked from JSPs.
 */
public class ContentRendererUtil
{
  /**
   * Group 1 captures the href value inside double quotes. The bounded lookbehind allows at most
   * one space after "=". The single-quoted variant below is used when this one finds nothing.
   */
  private static final Pattern HREF_PATTERN = Pattern.compile("((?<=href=\\s?\")[^\"]*)", Pattern.CASE_INSENSITIVE);
  private static final Pattern HREF_PATTERN_1 = Pattern.compile("((?<=href=\\s?')[^']*)", Pattern.CASE_INSENSITIVE);
  
  private static final Pattern ON_CLICK_PATTERN = Pattern.compile("onclick=", Pattern.CASE_INSENSITIVE);
  /**
   * Reluctant match from "<a" to the nearest "</a>". Without DOTALL, '.' does not cross line
   * terminators, so an anchor whose markup spans lines is not matched and is left alone.
   */
  private static final Pattern LINK_PATTERN = Pattern.compile("<a.*?</a>", Pattern.CASE_INSENSITIVE);
  /**
   * An anchor counts as new-window only for a double-quoted target of _new or _blank, or for any
   * window.open call inside it.
   */
  private static final Pattern EXTERNAL_PATTERN = Pattern.compile("(target=\\s?\"(_new|_blank)\")|" +
		                                                         "(window\\.open)", Pattern.CASE_INSENSITIVE); 
  
  /**
   * No MULTILINE flag, so '^' matches only at the start of the whole text, not at each line.
   */
  private static final Pattern LEADING_SPACES_PATTERN = Pattern.compile("^([ \t]+)", Pattern.CASE_INSENSITIVE);
  private static final String VTBE_GENERATED_CLASS = "vtbegenerated";
  /**
   * Matches the generated div's opening tag including any extra classes up to the first '>', e.g.
   * <div class="vtbegenerated foo">.
   */
  private static final Pattern VTBE_GENERATED_DIV_PATTERN = Pattern.compile("<div class=\"" + VTBE_GENERATED_CLASS + "([^>]*>)", Pattern.CASE_INSENSITIVE);
  private static final String VTBE_GENERATED_STR = "<div class=\"" + VTBE_GENERATED_CLASS + "\">";
  /**
   * Matches only the exact opening tag with no extra classes, followed by spaces or tabs.
   */
  private static final Pattern LEADING_SPACES_VTBE_PATTERN = Pattern.compile(VTBE_GENERATED_STR + "([ \t]+)", Pattern.CASE_INSENSITIVE);
  
  private static final String BR_STR = "<br>";
  /**
   * Only the literal "<br>" form is matched. Group 1 holds the spaces that follow it.
   */
  private static final Pattern LEADING_SPACES_BR_PATTERN = Pattern.compile("<br>([ \t]+)", Pattern.CASE_INSENSITIVE);

  /** sets up direct links to open in a new window */
  public static final String TARGET_NEW_WINDOW = "_blank";
  
  /**
   * Matches the opening of an anchor tag that starts directly with its href, as found in
   * legacy audio/video direct download links, so a new-window target can be inserted.
   */
  private static final Pattern DIRECT_DOWNLOAD_LEGACY_PATTERN = Pattern.compile("<a\\s+(?=href=)", Pattern.CASE_INSENSITIVE);
    
  /** private ctor */
  private ContentRendererUtil()
  {}
  
  
  /**
   * Renders the main content block for the supplied content item, including offline content and rich text.
   * @param request the request object
   * @param response response object
   * @param ctx the context
   * @param contentItem the content item to render
   * @param isControlPanel true if the content block is being generated for the administrator control panel
   * @return the HTML-formatted content block
   */
  public static String renderMainContentBlock(HttpServletRequest request,
                                               HttpServletResponse response,
                                               Context ctx,
                                               Content contentItem,
                                               boolean isControlPanel) throws Exception
  {
    StringBuilder sbOut = new StringBuilder();
    sbOut.append(renderOfflineContent(request, ctx, contentItem, isControlPanel));
    // Blank pages get no main data block, only their offline content.
    if (!ContentHandlerInfo.BlankPage.getHandle().equals(contentItem.getContentHandler()))
    {
      sbOut.append(renderMainDataBlock(request, ctx, contentItem, isControlPanel));
    }
    
    // In the control panel the same flag turns on markup validation and the offline-link warning.
    // The finished HTML then goes through the document manager for its file contextual menu.
    return isControlPanel ? generateContentContextualMenu(request, response, sbOut.toString())
        : sbOut.toString();
  }

  private static String generateContentContextualMenu(HttpServletRequest request,
      HttpServletResponse response, String content) throws Exception
  {
    DocumentManagerEx docManager = ContentSystemServiceExFactory.getInstance()
        .getDocumentManagerEx();

    return docManager.generateVTBEHTMLFileContextualMenu(request, response, content);
  }

  
  /**
   * Renders various content headers for the supplied content item.  The headers depend
   * on the type of context (control panel vs. global navigation) and the attached files.
   * 
   * @param request the request object
   * @param response response object
   * @param ctx the context
   * @param contentItem the content item to render
   * @param contentIdsWithRules list of Id objects for all Content items which
   * are adaptive release-enabled 
   * @param isControlPanel - context can be control panel of global navigation UI
   * @return the HTML-formatted content headers
   */
  public static String renderHeaders( HttpServletRequest request,
                                      HttpServletResponse response,
                                      Context ctx,
                                      Content contentItem,
                                      List<Id> contentIdsWithRules,
                                      boolean isControlPanel) throws Exception
  {
    Map<String, String> headers = getHeaders(request, response, ctx, contentItem, contentIdsWithRules, isControlPanel);
    // Preprocessing: remove empty headers - a label with no value is ignored
    headers = removeEmptyHeaders(headers);

    if (headers.isEmpty())
      return "";

    BbResourceBundle bundle = getContentBundle();
    StringBuilder attrs = new StringBuilder();
    for(Map.Entry<String, String> header : headers.entrySet())
    {
      // Left and right side divs with floats give a table-like label/value layout
      attrs.append("<div class=\"contextItemDetailsHeaders clearfix\">");
      String label = bundle.getString(header.getKey());
      attrs.append("<div class=\"detailsLabel u_floatThis-left\">").append(label).append("</div>");
      // Values are already-formatted HTML and are appended without escaping. Labels come from the
      // content bundle by key.
      attrs.append("<div class=\"detailsValue u_floatThis-left\">").append(header.getValue()).append("</div>");
      attrs.append("</div>\n");
    }
    return attrs.toString();
  }

  /**
   * Returns a map of headers to be included in the Content item details.
   * Current implementation of the details panel has a "label" and a "value" for each piece of information
   * shown to the user.
   * 
   * Map of headers has the label resource key as key, values are already-formatted HTML.  Because
   * the utility method final output is an HTML string, use LinkedHashMap to preserve ordering.  
   * 
   * @param request
   * @param response
   * @param ctx
   * @param contentItem
   * @param contentIdsWithRules list of Content Id's that are adaptive release-enabled
   * @param isControlPanel
   * @return LinkedHashMap with keys being label keys and values being the HTML-formatted information.
   * Note that label keys need to be translated in the resource bundle (eg resource key 
   * "content.label.availability" -> EN value "Availability:"
   * 
   * @throws Exception
   */
  private static Map<String, String> getHeaders(HttpServletRequest request,
                                                HttpServletResponse response,
                                                Context ctx,
                                                Content contentItem,
                                                List<Id> contentIdsWithRules,
                                                boolean isControlPanel) throws Exception
  {
    // Insertion order is display order: availability, enabled flags, then attached files.
    Map<String, String> headers = new LinkedHashMap<String, String>();

    if (isControlPanel)
    {
      // Availability label key and localized value first
      headers.put("content.label.availability", renderAvailability(contentItem));
      // Now the enabled flags, there is a new content resource key for the label and the flags themselves are also
      // localized strings
      headers.put("content.label.enabled",  renderEnabledFlags(ctx, contentItem, contentIdsWithRules));
    }
    
    // Attached files have a resource key and the contents to display
    String attachedFiles = renderAttachedContentInternal(request, ctx, contentItem);
    // The contextual menu is generated on the bare list items, before they are wrapped in the
    // attachments list.
    attachedFiles = isControlPanel ? generateContentContextualMenu(request, response, attachedFiles)
        : attachedFiles;
    if (StringUtil.notEmpty(attachedFiles))
    {
      String fullAttachedFiles = "<ul class=\"attachments clearfix\">" + attachedFiles + "</ul>";
      headers.put("content.label.attached.files", fullAttachedFiles);
    }
    
    return headers;
  }
  
  /**
   * Removes any headers that have no value.
   * @param headers Headers that need to be preprocessed
   * 
   * @return LinkedHashMap of headers that have a non-empty value.  Headers are guaranteed
   * to be in the same order they were inserted
   */
  private static Map<String, String> removeEmptyHeaders(Map<String, String> headers)
  {
    Map<String, String> result = new LinkedHashMap<String, String>();
    
    for (Map.Entry<String, String> header : headers.entrySet())
    {
      if (StringUtil.isEmpty(header.getValue()))
        continue;
      
      result.put(header.getKey(), header.getValue());
    }
    
    return result;
  }
  
  /**
   * @param contentItem content item to render availability flags for
   * @return localized string that shows the availability of this content item
   */
  private static String renderAvailability(Content contentItem)
  {
    
    String availability = "";
    Calendar now = Calendar.getInstance();
    BbResourceBundle bundle = getContentBundle();
    
    if (!contentItem.getIsAvailable())
    {
      availability = bundle.getString("content.status.item.notavailable");
    } 
    else if (contentItem.getStartDate() != null && contentItem.getStartDate().after(now))
    {
      // Item is set to be available, but starts in the future
      availability = bundle.getString("content.status.item.notavailable.futurestartdate",
          new String[]{LocaleManagerFactory.getInstance().getLocale().formatDateTime(contentItem.getStartDate().getTime(),
                                                                                      BbLocale.Date.MEDIUM,
                                                                                      BbLocale.Time.SHORT)});
    }
    else if (contentItem.getEndDate() != null && contentItem.getEndDate().before(now))
    {
      // Item is set to be available, but ends in the past
      availability = bundle.getString("content.status.item.notavailable.pastenddate",
          new String[]{LocaleManagerFactory.getInstance().getLocale().formatDateTime(contentItem.getEndDate().getTime(),
                                                                                      BbLocale.Date.MEDIUM,
                                                                                      BbLocale.Time.SHORT)});
    }

    if (StringUtil.isEmpty(availability))
    {
      return "";
    }
    else
    {
      return availability;
    }
  }

  /**
   * @param ctx current user's context
   * @param contentItem content item that is being rendered
   * @param contentIdsWithRules list of Content Ids that have adaptive release rules
   * @return string of all enabled flags for the content item, describing if it
   * is reviewable, tracked, adaptive-release-enabled, etc.
   */
  private static String renderEnabledFlags(Context ctx, Content contentItem, List<Id> contentIdsWithRules)
  {
    List<String> flags = getEnabledFlags(ctx, contentItem, contentIdsWithRules);
    if (flags.isEmpty()) 
    {
      return "";
    }
    else
    {
      // Flags are joined with ", ", e.g. "Adaptive release, Review, Statistics".
      return StringUtil.join(flags, ", ");
    }
  }

  /**
   * @param ctx current user's context
   * @param contentItem content item that is being rendered
   * @param contentIdsWithRules list of Content Ids that have adaptive release rules
   * @return localized list of all enabled flags for the content item, describing if it
   * is reviewable, tracked, adaptive-release-enabled, etc.
   */
  private static List<String> getEnabledFlags(Context ctx, Content contentItem, List<Id> contentIdsWithRules)
  {
    List<String> flags = new ArrayList<String>();
    
    String application = CourseNavigationApplicationType.ADAPTIVE_RELEASE.getApplicationString();
    // The adaptive-release flag appears only when the application is enabled for the context
    // course and the item's id is in the supplied list. The list must not be null when this is
    // reached.
    boolean bRulesEnabled = NavigationApplicationUtil.isCourseAppEnabled(application, ctx.getCourseId());
    if (bRulesEnabled && contentIdsWithRules.contains(contentItem.getId()))
    {
      flags.add(LocalizationUtil.getBundleString("avlrule", "adaptiverelease.label"));
    }

    if (contentItem.getIsReviewable())
    {
      flags.add(LocalizationUtil.getBundleString("avlrule", "reviewstatus.review.label"));
    }

    if (contentItem.getIsTracked())
    {
      flags.add(LocalizationUtil.getBundleString("statistics", "stats.content.label"));
    }

    return flags;
  }

  /**
   * Renders the href for the title of the supplied content item, suitable for inclusion
   * in the global navigation or control panel.  If no href applies, the returned builder is empty.
   * @param request the request object
   * @param ctx the context
   * @param contentItem the content item to get the title href for.
   * @param isControlPanel if true, this is being rendered in control panel context
   * as opposed to the global navigation
   * @return the href, or an empty builder
   */
  public static StringBuilder renderContentTitle(HttpServletRequest request,
                                                  Context ctx,
                                                  Content contentItem,
                                                  boolean isControlPanel) throws Exception
  {
    
    return renderContentTitle(request, ctx, contentItem, isControlPanel, false);
  }

  // Overloaded version of this method. Takes one more parameter isIndividualContent.
  // This parameter helps to identify if the content is displayed as part of student View or CP View.
  // when isIndividualContent is true, means content is displayed as part of student view.
  public static StringBuilder renderContentTitle(HttpServletRequest request,
                                                 Context ctx,
                                                 Content contentItem,
                                                 boolean isControlPanel,
                                                 boolean isIndividualContent ) throws Exception
  {
    ContentHandlerWrapper contentHandlerWrapper = ContentHandlerWrapper.getInstance(ctx.getCourse(), ctx.getGroup());
    StringBuilder sbOut = new StringBuilder();
    String strArea = request.getParameter("area");
    String strTabId = request.getParameter("tab_id");
    String strHrefTabParams = "";
    if (RequestUtil.isNotNull(strArea) && RequestUtil.isNotNull(strTabId))
    {
      // Area and tab are encoded here. They are appended only to folder hrefs.
      strHrefTabParams = "&area=" + URLUTF8Encoder.encode(strArea) + "&tab_id=" + URLUTF8Encoder.encode(strTabId);
    }

  
    // Links can be straight to a content item
    Content linkContent = getLinkContent(contentItem);
    // The branches are exclusive and checked in order, so the first match decides the href. In
    // icon-only view, a non-folder regular item with a body links to the individual content page.
    // Calls made with isIndividualContent set skip this branch.
    if ( !isIndividualContent && DisplayModeUtil.isContentViewModeIconOnly() && !contentItem.getIsFolder() && contentItem.getRenderType() == Content.RenderType.REGULAR
        && contentItem.getBody() != null )
    {
      String courseIdStr = contentItem.getCourseId().getExternalString();
      String displayAction = "/webapps/blackboard/execute/displayIndividualContent?course_id=" + courseIdStr;

      displayAction += "&content_id=" + contentItem.getId().toExternalString() + "&mode=reset";
      sbOut.append(displayAction);
      
    }
    else if (contentItem.getRenderType() == Content.RenderType.URL && !contentItem.getIsFolder())
    {
      String extLinkUrl = contentItem.getUrl();
      if (!contentItem.getLaunchInNewWindow())
      {
        extLinkUrl = "/webapps/blackboard/content/contentWrapper.jsp?content_id="
                     + contentItem.getId().getExternalString() + "&displayName="
                     + URLUTF8Encoder.encode(contentItem.getTitle()) + "&course_id="
                     + ctx.getCourse().getId().getExternalString() + "&navItem=content" + "&href="
                     + URLUTF8Encoder.encode(contentItem.getUrl(),
                                             URLUTF8Encoder.Option.ALTERNATE_SPACE);

        // The parameters are locked before the URL is placed into the onClick script, so the
        // script carries the final wrapper URL.
        extLinkUrl = UrlParameterLock.getInstance().secureUrlParameters(extLinkUrl);
        extLinkUrl = contentItem.getUrl() + "\"" + " onClick=\"this.href='" + extLinkUrl + "';";
      } // ends if not launch in new window.

      sbOut.append(extLinkUrl);
      if (contentItem.getIsFolder())
      {
        sbOut.append(strHrefTabParams);
      }
    }
    else if (getLinkDisplaysDirectly(linkContent))
    {
      // linkContent is non-null here and is a URL item that is not a folder.
      String extLinkUrl = linkContent.getUrl();
      // To support "Launch in new window" when clicking against the content item one needs to know if
      // the "Name" link has to open in a new window or not. But due the fact we are altering the href
      // with a wrapper jsp URL before the window.open, we have to execute the onClick just after
      // having set the href (onClick is one of firsts event triggered).
      // Knowing this, that means, that if we need to execute "Launch in new window",
      // one needs to be able to open a new window in a different line.
      // So remember, If one needs to use 'launch in new window' when clicking against the content item
      // name, one needs to keep the href (not onClick) of the anchor.
      if (!linkContent.getLaunchInNewWindow())
      {
        extLinkUrl = "/webapps/blackboard/content/contentWrapper.jsp?content_id="
                     + contentItem.getId().getExternalString() + "&displayName="
                     + URLUTF8Encoder.encode(linkContent.getTitle()) + "&course_id="
                     + ctx.getCourse().getId().getExternalString() + "&navItem=content" + "&href="
                     + URLUTF8Encoder.encode(linkContent.getUrl(), URLUTF8Encoder.Option.ALTERNATE_SPACE);

        extLinkUrl = UrlParameterLock.getInstance().secureUrlParameters(extLinkUrl);
        extLinkUrl = linkContent.getUrl() + "\"" + " onClick=\"this.href='" + extLinkUrl + "';";
      }
      // The "launch in new window" setting is taken from the link target and copied onto the
      // content item being rendered.
      contentItem.setLaunchInNewWindow(linkContent.getLaunchInNewWindow());
      sbOut.append(extLinkUrl);
    }
    else if (isControlPanel && contentHandlerWrapper.getCpViewUrl(contentItem) != null && hasValidLink(contentItem))
    {
      String href = contentHandlerWrapper.getCpViewUrl(contentItem);
      ContentHandler ch = contentHandlerWrapper.getContentHandler(contentItem);
      
      // The href goes through the content wrapper when either the handler calls for it or the link
      // target does.
      if (shouldWrapContentHref(ch, contentItem) || ContentWrapperHelper.contentNeedsWrapping(linkContent))
      {
        href = wrapContentHref(contentItem, ctx.getCourse(), href); 
      }

      sbOut.append(href);
      if (contentItem.getIsFolder())
      {
        sbOut.append(strHrefTabParams);
      }
      else if (null != linkContent)
      {
        // set the contentItem launch in new window only if there is a linkContent and contentItem is not folder
        contentItem.setLaunchInNewWindow(linkContent.getLaunchInNewWindow());
      }
    }
    else if (!isControlPanel && contentHandlerWrapper.getViewUrl(contentItem) != null && hasValidLink(contentItem))
    {
      String href = contentHandlerWrapper.getViewUrl(contentItem);
      ContentHandler ch = contentHandlerWrapper.getContentHandler(contentItem);
      
      if (shouldWrapContentHref(ch, contentItem) || ContentWrapperHelper.contentNeedsWrapping(linkContent))
      {
        href = wrapContentHref(contentItem, ctx.getCourse(), href);
      }

      sbOut.append(href);
      if (contentItem.getIsFolder())
      {
        sbOut.append(strHrefTabParams);
      }
    }
    return sbOut;
  }
  
  /**
   * Determines whether the href to the supplied content item should be wrapped with a link to the content wrapper, 
   * based on whether this should launch in a new window and what type of content it is.
   * @param ch content handler of the item this href is for
   * @param contentItem content item this href is for
   * @return true if the href should be wrapped
   */
  private static boolean shouldWrapContentHref(ContentHandler ch, Content contentItem)
  {
    // Items that launch in a new window are never wrapped. A plugin-backed handler is decided only
    // by its plugin's legacy-UI flag, and this returns before the LTI check runs.
    if (!contentItem.getLaunchInNewWindow())
    {
      // see if it's a legacy plugin
      Id pluginId = ch.getPlugInId();
      if(pluginId != null && pluginId.isSet())
      {
        PlugIn plugin = PlugInManagerFactory.getInstance().getPlugIn(pluginId);
        return plugin.isLegacyUi();
      }

      // see if it's a LTI content item
      if(ContentHandlerInfo.BasicLTI.getHandle().equals(ch.getHandle()) ||
          Id.isValid(ch.getBasicLTIPlacementId()))
        return true;
    }

    return false;
  }
  
  /**
   * Wraps the supplied href with a link to the content wrapper.
   * @param content content item that this href is for
   * @param course course in which this link is
   * @param href href to the content that may need wrapping
   * @return wrapped href
   */
  private static String wrapContentHref(Content content, Course course, String href)
  {
    return ContentWrapperHelper.getContentWrapperLink(course.getId(), content, href);
  }
  
  /**
   * Determines if this content item has a valid link for display.  For items whose handler is
   * ContentHandlerInfo.ContentFile, this checks that a content file is attached and, for Content System
   * files, that the attached file can be verified.  For chat items, this checks that the collaboration
   * tool is available to the current course user.
   * @param contentItem item to analyze the launch URL for
   * @return true if there is a launch URL for the specified content item
   */
  public static boolean hasValidLink(Content contentItem)
  {
    boolean isValid = true;
    
    // Only file and chat items are checked. Every other handler counts as having a valid link.
    if (contentItem.getContentHandler().equals(ContentHandlerInfo.ContentFile.getHandle()))
    {
      try
      {
        List<ContentFile> cFileList = ContentFileDbLoader.Default.getInstance().loadByContentId(contentItem.getId());
        if (cFileList == null || cFileList.isEmpty())
        {
          isValid = false;
        }
        else
        {
          // Only the first attached file is checked. A Content System file must also pass
          // verification.
          ContentFile contentFile = cFileList.get(0);
          if (contentFile.getStorageType() == AbstractContentFile.StorageType.CS &&
              !CourseContentManagerFactory.getInstance().verifyAttachedCSFile(contentFile))
          {
            isValid = false;
          }
        }
      }
      catch (PersistenceException pe)
      {
        isValid = false;
      }
    }
    else if (contentItem.getContentHandler().equals(ContentHandlerInfo.Chat.getHandle()))
    {
      try
      {
        // A chat item is valid only when the collaboration tool is available to the current course
        // user.
        if (!CourseToolUtil.isToolAvailableForCurrentCourseUser(CourseNavigationApplicationType.COLLAB.getApplicationString()))
        {
          isValid = false;
        }
      }
      catch (PersistenceException pe)
      {
        isValid = false;
      }
    }

    return isValid;
  }
  
  /**
   * Renders the main content block for the supplied content item.  This block will contain any
   * different contents based on the content handler attached to the item.
   * @param request the request object
   * @param ctx the context
   * @param contentItem the content item to display
   * @param checkValidation true to validate the markup and show an error in place of invalid content
   * @return HTML-formatted content block
   */
  public static String renderMainDataBlock(HttpServletRequest request,
                                            Context ctx,
                                            Content contentItem,
                                            boolean checkValidation) throws IOException,
                                                                                     FileSystemException,
                                                                                     BbServiceException,
                                                                                     PersistenceException
  {
    Course course = ctx.getCourse();
    FileLocation fileLocation = new ContentFileLocation(contentItem, ctx, request);
    String contentHandler = contentItem.getContentHandler();
    FormattedText ftTextAtXAtResolved;
   
    if (ContentHandlerInfo.IMS.getHandle().equals(contentHandler)
       || ContentHandlerInfo.NLN.getHandle().equals(contentHandler)
       || ContentHandlerInfo.Scorm.getHandle().equals(contentHandler)
       || ContentHandlerInfo.RusticiScorm.getHandle().equals(contentHandler) )
    {
      
      PlugInManager pm = PlugInManagerFactory.getInstance();
      ContentHandler ch = pm.getContentHandler(contentHandler);
      if(ch != null && ch.isAvailable())
      {
        // Plugin-player handlers show their body with the click-to-launch text appended. A "<br>"
        // separator is added only when the body is non-empty. Example: "Intro" + "Launch" gives
        // "Intro<br>Launch", and an empty body gives "Launch".
        String strBody = contentItem.getBody().getText();
        String clicktolaunch = contentItem.getExtendedData().getValue("Key_clicktolaunch");
        if(StringUtil.notEmpty(clicktolaunch))
        {
          strBody = strBody + (StringUtil.isEmpty(strBody) ? "" : BR_STR) + clicktolaunch;
        }

        // The resolver expands @X@ placeholders in the body for this content item before display.
        ftTextAtXAtResolved = new FormattedText(Resolver.getDefaultResolver(contentItem)
            .resolve(strBody), contentItem.getBody().getType());
      }
      else
      {
        // Shown when the content plugin is not available.
        BbResourceBundle contentBundle = getContentBundle();
			  // When the plugin is missing or unavailable, a localized notice replaces the body,
			  // keeping the body's text type.
			  ftTextAtXAtResolved = new FormattedText(contentBundle.getString("content.plugins.contentplayer.non"),
																							  contentItem.getBody().getType());
			}
    }
    else
    {
      String bodyText = contentItem.getBody().getText();
      
      if(ContentHandlerInfo.Audio.getHandle().equals(contentHandler) 
          || ContentHandlerInfo.Video.getHandle().equals(contentHandler))
      {
        // Make a legacy direct download link open in a new window.
        Matcher aMatcher = DIRECT_DOWNLOAD_LEGACY_PATTERN.matcher(bodyText);
        // Only the first anchor whose "<a" is followed directly by whitespace and href= gets a
        // new-window target. The lookahead leaves href in place. Example: <a href="f.mp3"> becomes
        // <a target="_blank" href="f.mp3">.
        bodyText = aMatcher.replaceFirst("<a target=\"" + TARGET_NEW_WINDOW + "\" ");
      }
      ftTextAtXAtResolved = new FormattedText(Resolver.getDefaultResolver(contentItem).resolve(bodyText),
                                              contentItem.getBody().getType());
    }
    WysiwygText wt = new WysiwygText(ftTextAtXAtResolved, fileLocation, request, false);
    wt.setParentId(contentItem.getId());
    
     
    // We won't display validation warnings/errors for SafeAssign
    checkValidation = checkValidation && !ContentHandlerInfo.SafeAssign.getHandle().equals(contentHandler);
    FormattedText ftDisplayText = wt.getDisplayFormattedText(checkValidation);
    // Output the formatted text
    String ftDisplayTextAsString = ftDisplayText.getText();
    if (StringUtil.notEmpty(ftDisplayTextAsString))
    {
      // Leading-space escaping applies only to smart and plain text. HTML bodies keep their
      // spacing as written.
      if (ftDisplayText.getType().equals(FormattedText.Type.SMART_TEXT)
       || ftDisplayText.getType().equals(FormattedText.Type.PLAIN_TEXT))
      {
      
        if (ftDisplayText.getType().equals(FormattedText.Type.SMART_TEXT))
        {
          // Smart text only escapes spaces that directly follow the exact generated-div opening
          // tag. Plain text only escapes spaces at the very start of the text. In both cases,
          // spaces after every "<br>" are escaped next.
          ftDisplayTextAsString = escapeLeadingSpaces(ftDisplayTextAsString, LEADING_SPACES_VTBE_PATTERN, VTBE_GENERATED_STR);
        }
        else
        {
          ftDisplayTextAsString = escapeLeadingSpaces(ftDisplayTextAsString, LEADING_SPACES_PATTERN, "");
        }
        ftDisplayTextAsString = escapeLeadingSpaces(ftDisplayTextAsString, LEADING_SPACES_BR_PATTERN, BR_STR);
      }
      // Wrapping is the default, including when there is no handler or the plugin lookup returns
      // null. Plugin handlers are wrapped only for a legacy UI or one of the three listed mashup
      // handles.
      boolean wrap = true;
      
      // Plugin handlers only get their links wrapped if they use the legacy UI or are one of the mashups
      PlugInManager pm = PlugInManagerFactory.getInstance();
      ContentHandler ch = pm.getContentHandler(contentHandler);
      Id pluginId = ch == null ? null : ch.getPlugInId();
      if (pluginId != null && pluginId.isSet()) {
        PlugIn plugin = pm.getPlugIn(pluginId);
        if (plugin != null) {
          wrap = plugin.isLegacyUi() ||
                 plugin.getHandle().equals("mashups-flickr") || 
                 plugin.getHandle().equals("mashups-youtube") || 
                 plugin.getHandle().equals("mashups-slideshare");
        }
      }
      
      // Wrap any links found to go through the content wrapper and display as
      // inline urls
      if (wrap) {
        String displayName = getContentBundle().getString("content.common.linkedfile");
        String baseContentWrapperUrl = "/webapps/blackboard/content/contentWrapper.jsp?content_id=%s&displayName=%s&navItem=content&attachment=true";
        // Content id and encoded display name fill the format slots. course_id and tab_group are
        // added only when there is a course. "&href=" goes last so the encoded link URL can be
        // appended directly. Example: ...&attachment=true&course_id=<id>&tab_group=<community or
        // courses>&href=
        baseContentWrapperUrl = String.format(baseContentWrapperUrl, contentItem.getId().getExternalString(), URLUTF8Encoder
            .encode(displayName));
        if (course != null) {
          String tabGroup = course.getServiceLevelType() == Course.ServiceLevel.COMMUNITY ? Tab.TabType.community
              .getExtRef() : Tab.TabType.courses.getExtRef();
          baseContentWrapperUrl = UrlUtil.addParameterToUrl(baseContentWrapperUrl, "course_id",
              course.getId().getExternalString(), false);
          baseContentWrapperUrl = UrlUtil.addParameterToUrl(baseContentWrapperUrl,
              TabPortalRequestContext.PortalUrlQueryKey.tab_group.name(), tabGroup, false);
        }
        baseContentWrapperUrl += "&href=";
        // Links already pointing at the wrapper path are skipped. With no outer wrapper, each link
        // is wrapped once. The request's server name decides which links count as local.
        ftDisplayTextAsString = wrapLinks(ftDisplayTextAsString, "/webapps/blackboard/content/contentWrapper.jsp",
            baseContentWrapperUrl, null, request.getServerName());
      }
    }
    
    // The two Content System transforms run in order. If the metadata step fails, the
    // artifact-transformed text is kept, and the failure is only logged.
    if (LicenseComponent.ENTERPRISE_CONTENT_SYSTEM.isAvailable())
    {
      try {
          ftDisplayTextAsString = ContentSystemServiceExFactory.getInstance().
                 getArtifactDocumentManager().getArtifactTextForLearningObject(ftDisplayTextAsString, true);
          MetadataManager mDataMgr = ContentSystemServiceExFactory.getInstance().getMetadataManager();
          ftDisplayTextAsString = mDataMgr.getMetadataAttributesContent(ftDisplayTextAsString);

        } catch (Exception e)
        {
          LogServiceFactory.getInstance().logWarning("Failed in loading metadata artifact content:", e);
        }
    }   
    
    // Invalid markup replaces the whole rendered output with an error receipt, after every other
    // transform has run.
    if(checkValidation && wt.hasErrors())
    {
      ftDisplayTextAsString = "<div class=\"receipt bad\">" + LocalizationUtil.getBundleString("wysiwyg", "wysiwyg.preview.invalid.html.markup") + "</div>";
    }
    
    return ftDisplayTextAsString;
  }

  /**
   * Escapes leading spaces. These spaces can appear when user uses the WYSIWYG Editor,
   * as specifing multiple spaces consecutively in the normal text will not to be literally translated to the rendered page / control panel screen.
   * This util method replaces the leading spaces which match the pattern, in the matching line of {@code inputText}, with &nbsp; .
   * 
   * @param inputText - The text in which leading spaces will be escaped, if any        
   * @param p - pattern whose first group captures the leading spaces
   * @param extraReplacement - text put in front of the escaped spaces in each replacement
   * 
   * @return  inputText with possibly replaced leading spaces (if any found) with &nbsp;    
   */
  private static String escapeLeadingSpaces(String inputText, Pattern p, String extraReplacement)
  {
    Matcher leadingSpacesMatcher;
    String spacesStr = "";
    String leadingEscapedStr = "";
    
    if (StringUtil.isEmpty(inputText))
    {
      return inputText;
    }
    
    StringBuffer sb = new StringBuffer();
    leadingSpacesMatcher = p.matcher(inputText);
    // appendReplacement reads '$' and '\' specially in its replacement. The replacements built
    // here contain neither, and callers must keep extraReplacement free of them. Text between
    // matches is copied unchanged.
    while (leadingSpacesMatcher.find()) 
    {
      spacesStr = leadingSpacesMatcher.group(1);
      leadingEscapedStr = getLeadingEscapedStr(spacesStr);
      // The prefix is put back in front of the escaped spaces, because the match consumed it along
      // with the spaces.
      leadingSpacesMatcher.appendReplacement(sb, extraReplacement + leadingEscapedStr);
    }
    leadingSpacesMatcher.appendTail(sb);
    return sb.toString();
    
  }
  
  private static String getLeadingEscapedStr (String spacesStr) {
    char theChar;
    StringBuilder leadingEscapedStr = new StringBuilder();
    
    for (int i=0; i< spacesStr.length(); i++) 
    {
      theChar = spacesStr.charAt(i);
      // Each space or tab becomes "&nbsp; ", so the run survives HTML whitespace collapsing.
      // Example: three spaces give "&nbsp; &nbsp; &nbsp; ". A tab counts as one space. Groups from
      // the patterns hold only spaces and tabs, so the loop converts the whole run.
      if (theChar==' ' || theChar=='\t') 
      {
        leadingEscapedStr.append("&nbsp; ");
      }
      else
      {
        break;
      }
    }
    
    return leadingEscapedStr.toString();
    
  }
  
  /**
   * Wrap links in the supplied html fragment so that they open in the wrapper when clicked.
   * 
   * wrapperPrefix is the unique prefix of the url path to the wrapper. Links whose href starts with this prefix
   * are already wrapped and are left unchanged. Links that open in a new window (target _new or _blank, or
   * window.open) are left unchanged as well.
   * baseWrapperUrl links are wrapped such that the content URL being wrapped is url-encoded and appended to
   * the baseWrapperUrl. Links with hrefs containing "javascript:", starting with "#" or starting with "mailto:"
   * (case-insensitive) are not modified. Existing onclick action javascript is preserved; in that case the href
   * itself is replaced by the wrapped URL, otherwise an onclick setting the href to the wrapped URL is added.
   * If the URL is local to the current server, the link is left as-is.
   * @param htmlText
   * @param wrapperPrefix
   * @param baseWrapperUrl appended in front of the existing href and onclick is modified to redirect to this URL.
   * @param baseOuterWrapperUrl if not empty or null, the wrapped URL is url-encoded and appended to this url.
   * @param server Non-empty server name. The link is not changed if the link points to the current server. 
   * @return the html fragment with its links wrapped
   */
  protected static String wrapLinks(String htmlText, String wrapperPrefix, String baseWrapperUrl, String baseOuterWrapperUrl, String server) 
  {
    StringBuffer result = new StringBuffer();
    // Find the links
    Pattern prefixPattern = Pattern.compile("href=\\s?['\"]" + Pattern.quote(wrapperPrefix), Pattern.CASE_INSENSITIVE);
    Matcher linkMatcher = LINK_PATTERN.matcher(htmlText);
    while (linkMatcher.find()) 
    {
      String link = linkMatcher.group(0);
      String resultLink = link;
      // Exclude links that open in a new window
      Matcher targetMatcher = EXTERNAL_PATTERN.matcher(link);
      // Exclude the link if it is already wrapped (this is needed when we are loading content previously saved, like in the item analysis view)
      Matcher wrappedAlreadyMatcher = prefixPattern.matcher(link); 
      if (! targetMatcher.find() && !wrappedAlreadyMatcher.find())
      {
        StringBuffer newLink = new StringBuffer();
        String wrappedUrl = null;
        
        // Find the onclick if any
        Matcher onClickMatcher = ON_CLICK_PATTERN.matcher(link);
        // The onclick test covers the whole anchor text in any case, not just the attribute list.
        boolean hasOnClick = onClickMatcher.find();
        
        String urlString = ""; 
  
        // The double-quoted href form is tried first and the single-quoted form only if that
        // fails. hrefMatcher is kept because its match position drives the in-place replacement
        // below.
        Matcher hrefMatcher = HREF_PATTERN.matcher(link);
        if (hrefMatcher.find()) 
        {
          urlString = hrefMatcher.group(1);
        }
        else 
        {
          hrefMatcher = HREF_PATTERN_1.matcher(link);
          if (hrefMatcher.find()) 
          {
            urlString = hrefMatcher.group(1);
          }
        }
        
        // Left unwrapped: empty hrefs, hrefs containing "javascript:" (case-sensitive), in-page
        // anchors starting with "#", mailto: links in any case, and URLs that UrlUtil counts as
        // local to the given server.
        if (StringUtil.notEmpty(urlString) && 
            !urlString.contains("javascript:") &&
            !urlString.startsWith("#") && 
            !urlString.toLowerCase().startsWith("mailto:") && 
            !UrlUtil.isLocal(server, urlString))
        {
          // The content URL is encoded and appended to the base, so the base must end with its
          // href parameter name. With an outer wrapper, the whole wrapped URL is encoded a second
          // time and appended to that outer base.
          wrappedUrl = baseWrapperUrl + UrlUtil.encodeUrl(urlString);
          if (StringUtil.notEmpty(baseOuterWrapperUrl))
          {
            wrappedUrl = baseOuterWrapperUrl + UrlUtil.encodeUrl(wrappedUrl);
          }
          
          // If this link already had an onclick, insert the actual URL in the right place
          if (hasOnClick)
          {
            // With an onclick already present, the existing script is kept. Only the href value
            // matched by hrefMatcher is replaced by the wrapped URL, quoted so that '$' and '\'
            // are taken literally.
            hrefMatcher.appendReplacement(newLink, Matcher.quoteReplacement(wrappedUrl));
          }
        }
        
        if (!hasOnClick && StringUtil.notEmpty(wrappedUrl))
        {
          // add an onclick that points the href at the wrapped URL
          String onClick = String.format("<a onclick=\"this.href='%s';\" ", wrappedUrl);
          newLink.append(link.replaceFirst("<[Aa]\\s", onClick));
        }
        else
        {
          // This one appendTail covers two cases. If the href was swapped in place above, it
          // finishes the link after the new href. If nothing was replaced, there was no earlier
          // append, so it copies the whole link unchanged. This covers links with an excluded
          // href, and links that have an onclick but no usable href.
          hrefMatcher.appendTail(newLink);
        }
        resultLink =  newLink.toString();
      }
     
      // Put the (possibly changed) link back in place
      linkMatcher.appendReplacement(result, Matcher.quoteReplacement(resultLink)); 
    }
    // Set the remaining text after the last link
    linkMatcher.appendTail(result);  
    return result.toString();
  }
  
  public static String renderAttachedContent(HttpServletRequest request,
                                              Context ctx,
                                              Content contentItem) throws PersistenceException,
                                                                          KeyNotFoundException,
                                                                          FileSystemException,
                                                                          BbServiceException
  {
    String attachedFiles = renderAttachedContentInternal(request, ctx, contentItem);
    if (StringUtil.isEmpty(attachedFiles))
    {
      return "";
    }
    String strAttachedFiles = getContentBundle().getString("content.common.attachedfiles");
    StringBuilder sbOut = new StringBuilder();
    sbOut.append("<ul class=\"attachments clearfix\"><li class=\"label\">" + strAttachedFiles + "</li>");
    sbOut.append(attachedFiles);
    sbOut.append("</ul>");
    return sbOut.toString();
  }

  private static String renderAttachedContentInternal(HttpServletRequest request,
      Context ctx, Content contentItem) throws PersistenceException,
                                                                          FileSystemException
  {
    // Render a list entry for each content file attached to the supplied content object
    List<ContentFile> contentFiles = ContentFileDbLoader.Default.getInstance().loadByContentId(
        contentItem.getId(), null, true, false);
    if (contentFiles.isEmpty())
    {
      return ""; // No attachments
    }
    // Sort the attachments by name
    GenericFieldComparator<ContentFile> compLinkTitle = new GenericFieldComparator<ContentFile>(
        true, "getName", ContentFile.class);
    // Attachments are listed in order of the comparator on getName.
    Collections.sort(contentFiles, compLinkTitle);

    String attachedFileImage = "<img src=\"/images/ci/ng/cal_year_event.gif\" alt=\""
        + BundleUtil.getMessage("common", "common.file") + "\">";

    StringBuilder sbContent = new StringBuilder();
    for (ContentFile cf : contentFiles)
    {
      // Escape the file name in case the link text contains HTML special chars.
      cf.setLinkName(XSSUtil.escapeUntrusted(cf.getLinkName()));

      if (cf.getAction() == ContentFile.Action.LINK)
      {
        if (cf.getStorageType() == AbstractContentFile.StorageType.CS)
        {
          // Remote file
          if (CourseContentManagerFactory.getInstance().verifyAttachedCSFile(cf))
          {
            // remove parameters from remote file name & replace path token
            String strURLToFile = getCSAttachmentUri(cf);
            // For in-window items the direct URI is replaced by the content-file URL. The parent
            // id token is inserted afterwards, whichever URL was chosen.
            if(!contentItem.getLaunchInNewWindow())
            {
              strURLToFile = UrlUtil.getContentFileUrl(request,  contentItem, cf);
            }
            strURLToFile = ResourceUtil.insertParentIdToken(strURLToFile, contentItem.getId());

            // The anchor always carries target=_blank, whatever the item's new-window setting.
            sbContent.append("<li><a href=\"" + strURLToFile + "\" target=\"" + TARGET_NEW_WINDOW + "\">"
                + attachedFileImage + "&nbsp;" + cf.getLinkName() + "</a>");

            long csFileSize = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx()
                .getDocumentWithAdminContext(cf.getName()).getFileSize();
            String dirAttrib = LocalizationUtil.getDirAttribute();
            // Give the file size element an ID derived from the file name
            sbContent.append(" (<span id=\"" + cf.getName() + "_fileSize\"" + dirAttrib + ">"
                + UnitUtil.toUnitbytes(csFileSize) + "</span>) ");
            MetadataManager mDataMgr = ContentSystemServiceExFactory.getInstance()
                .getMetadataManager();
            sbContent.append(mDataMgr.displayMetadata(cf.getId(), cf.getName(),
                MetadataManager.ContentArea.COURSECONTENT) + "</li>");
          }
          else
          {
            // Invalid attachment
            String brokenFileImage = "<img src=\"/images/ci/ng/unsaved_changes.gif\" alt=\""
                + BundleUtil.getMessage("common", "common.file.broken.file.link") + "\">";
            sbContent.append("<li class=\"brokenFileLink\">" + brokenFileImage + "&nbsp;"
                + cf.getLinkName()
                + BundleUtil.getMessage("common", "common.file.invalid.file") + "</li>");
          }
        }
        else
        {
          // Local(Bb) file
          String directFileUrl = getNonCSAttachmentUri(request, cf, ctx.getCourse().getCourseId());
          if(!contentItem.getLaunchInNewWindow())
          {
            directFileUrl = UrlUtil.getContentFileUrl(request,  contentItem, cf);
          }
          sbContent.append("<li><a href=\"" + directFileUrl + "\" target=\"" + TARGET_NEW_WINDOW + "\">"
              + attachedFileImage + "&nbsp;" + cf.getLinkName() + "</a>");
          sbContent.append(" (" + UnitUtil.toUnitbytes(cf.getSize()) + ") </li>");
        }
      }
      else if (cf.getAction() == ContentFile.Action.PACKAGE)
      {
        String strLunachFromRegistry = cf.getRegistry().getValue("launchinnewwindow");
        String strLaunchInNewWindow = "";

        // Only an exact "Y" in the package registry opens the package in a new window.
        if ((strLunachFromRegistry != null) && (strLunachFromRegistry.equals("Y")))
          strLaunchInNewWindow = "target='_blank'";

        // Fetch the webroot from the course content file manager
        CourseContentFileManager cMgr = (CourseContentFileManager)FileSystemServiceFactory.getInstance().getFileManager(Content.DATA_TYPE);
        
        File contentDir = cMgr.getRootDirectory(ctx.getCourse(), contentItem.getId());
        String strFileName = ContentFileHelper.findPackageDirName(contentDir, cf);
        String webRootDir = cMgr.getWebRootDirectory(ctx.getCourse(), contentItem.getId());
        // Package URL = web root + package directory name + "/" + registry entry point, then
        // escaped for the request.
        String strURLToFile = webRootDir + strFileName + "/"
            + cf.getRegistry().getValue("entry_point");
        strURLToFile = UrlUtil.escapeContentFileUrl(request, strURLToFile);
        sbContent.append("<li><A " + strLaunchInNewWindow + " HREF=\"" + strURLToFile + "\">"
            + attachedFileImage + "&nbsp;" + cf.getLinkName() + "</A>");
        sbContent.append(" (" + getContentBundle().getString("content.common.packagefile")
            + ") </li>");
      }
      // Attached CS files in embed action
      else if (cf.getAction() == ContentFile.Action.EMBED
          && cf.getStorageType() == AbstractContentFile.StorageType.CS)
      {
        // Embedded Content System files are listed only when verified and when metadata is
        // non-empty. Other action and storage combinations produce no entry.
        if (CourseContentManagerFactory.getInstance().verifyAttachedCSFile(cf))
        {
          MetadataManager mDataMgr = ContentSystemServiceExFactory.getInstance()
              .getMetadataManager();
          String metadata = mDataMgr.displayMetadata(cf.getId(), cf.getName(),
              MetadataManager.ContentArea.COURSECONTENT);
          if (StringUtil.notEmpty(metadata))
          {
            sbContent.append("<li>" + attachedFileImage + "&nbsp;" + cf.getLinkName());
            sbContent.append(" (" + UnitUtil.toUnitbytes(cf.getSize()) + ") ");
            sbContent.append(metadata).append("</li>");
          }
        }
      }
    }
    return sbContent.toString();
  }

  public static String getAttachmentUri(ContentFile contentFile, HttpServletRequest request, String courseId)
  {
    if(contentFile.getStorageType() == AbstractContentFile.StorageType.CS)
    {
      return getCSAttachmentUri(contentFile);
    }
    else
    {
      return getNonCSAttachmentUri(request, contentFile, courseId);
    }
  }

  private static String getNonCSAttachmentUri(HttpServletRequest request,
                                              ContentFile contentFile,
                                              String courseId)
  {
    // Fetch the webroot from the course content file manager
    FileSystemService fss = FileSystemServiceFactory.getInstance();
    CourseContentFileManager cMgr = (CourseContentFileManager)fss.getFileManager(Content.DATA_TYPE);
    String strURLToFile = cMgr.getWebRootDirectory(courseId, contentFile.getContentId()) + contentFile.getName();
    return UrlUtil.escapeContentFileUrl(request, strURLToFile);
  }

  private static String getCSAttachmentUri(ContentFile contentFile)
  {
    String strURLToFile = "";
    // Content System file names may be composed of a path plus the file
    // name, with ":" separating the parts.
    // We just need the last part.

    if (contentFile.getName().indexOf(":") >= 0)
    {
      // take the file name out of the path
      strURLToFile = contentFile.getName().substring(contentFile.getName().lastIndexOf(":") + 1);
    }
    else
    {
      // No path separators - encode the name as a path-safe URL
      strURLToFile = UrlUtil.encodePathSafeUrl(contentFile.getName());
    }
    return ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().getRelativeWebDAVURI(strURLToFile);
  }
  
  @Deprecated
  private static String renderOfflineContent(HttpServletRequest request,
      Context ctx, Content contentItem)
  {
    // This overload never shows the edit-mode warning.
    return renderOfflineContent(request, ctx, contentItem, false);
  }

  private static String renderOfflineContent(HttpServletRequest request, Context ctx,
      Content contentItem, boolean isEditMode)
  {
    StringBuilder sbOut = new StringBuilder();

    // Add a link to the offline content path
    if (StringUtil.notEmpty(contentItem.getOfflinePath()))
    {
      // In edit mode, warn that the offline link is invalid
      if (isEditMode)
      {
        // In edit mode the warning goes above the offline link. The link is still rendered.
        sbOut.append("<div class=\"receipt bad\">"
            + getContentBundle().getString("error.invalidLink") + "</div>");
      }
      HttpUserAgent userAgent = HttpUserAgent.getInstance(request);
      String strOfflineDrive;
      if ( HttpUserAgent.OS.Windows == userAgent.getOS() )
      {
          strOfflineDrive = "/" + ctx.getUser().getCDRomDrivePC() + ":";
      }
      else
      {
          strOfflineDrive = ctx.getUser().getCDRomDriveMac();
      }
        String strOfflinePath;
        if (StringUtil.isEmpty(strOfflineDrive))
        {
            // Ensure the text gets translated properly when embedded
            // inside a javascript string
            strOfflinePath = "javascript:alert('"
                + JsResource.encode(getContentBundle()
                    .getString("content.common.nocdrom")) + "');";
        }
      else
      {
        strOfflinePath = "file://" + strOfflineDrive + contentItem.getOfflinePath();
      }
      String strAttachedFiles = getContentBundle().getString("content.common.offlinecontent");
      sbOut.append("<ul class=\"attachments clearfix\"><li class=\"label\">" + strAttachedFiles + "</li>");
      sbOut.append("<li><A HREF=\"" + strOfflinePath + "\">" + contentItem.getOfflineName());
      sbOut.append("</A> ( " + getContentBundle().getString("content.common.offlinecontent") + " )");
      sbOut.append("</li>");
      sbOut.append("</ul>");
    }
    return sbOut.toString();
  }
  
  /**
   * Renders the body of the supplied content item: its offline content link, its attachments
   * and its main data block.
   * @param request the request object
   * @param ctx the context
   * @param contentItem the content item to display
   * @return HTML-formatted representation of the content body
   */
  public static String renderContentBody(HttpServletRequest request, Context ctx, Content contentItem)
  {
    StringBuilder sbOut = new StringBuilder();
    try
    {
      // Order is offline link, attachments, main block. Any exception is logged, and whatever was
      // appended before it is returned.
      sbOut.append(renderOfflineContent(request, ctx, contentItem));
      sbOut.append(renderAttachedContent(request, ctx, contentItem));
      sbOut.append(renderMainDataBlock(request, ctx, contentItem, false));
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("renderContentBody: Error when rendering Content Body ", e);
    }
    return sbOut.toString();
  }

  /**
   * Renders the HTML for the first file attached to the supplied content item, either embedded
   * or inside an iframe.
   * @param request
   * @param content
   * @return String HTML-formatted representation of the file contents
   * @throws KeyNotFoundException
   * @throws UnsetContextException
   * @throws BbServiceException
   * @throws PersistenceException
   */
  public static String renderFileContentBody(HttpServletRequest request, Content content)
    throws KeyNotFoundException, PersistenceException, UnsetContextException, BbServiceException   
  {
    // Requires at least one attached file; an empty list makes get(0) throw. Only the first file
    // is rendered.
    ContentFile contentFile = ContentFileDbLoader.Default.getInstance().loadByContentId(content.getId()).get(0);
    return renderFileContentBody(request, content, contentFile);
  }

  public static String renderFileContentBody(HttpServletRequest request, Content content,
      ContentFile contentFile) throws KeyNotFoundException, PersistenceException,
                                                                      UnsetContextException,
                                                                      BbServiceException
  {
    StringBuilder html = new StringBuilder();
    
    // Render the attached file with associated metadata sidecar information
    String metadataInfo = renderAttachedContent(request, ContextManagerFactory.getInstance().getContext(), content);
    if (StringUtil.notEmpty(metadataInfo))
    {
      html.append("<div class=\"details\">").append(metadataInfo).append("</div>");
    }
    
    String fileName = contentFile.getLinkName();
    String srcUrl = ContentUtil.getContentFileUrl(request, content, contentFile);
    
    // Embeddable files are returned as embed markup. All others load through the download wrapper
    // inside an iframe, with the URL encoded as its href parameter.
    if (ContentUtil.isValidContentForEmbed(fileName))
    {
      EmbeddedObject embObj = ContentUtil.getEmbedForFile(srcUrl, fileName);
      html.append(embObj.getHtml().toString());
      return html.toString();
    }
    else 
    {
      // IFRAME approach is used for all other file types (non embedable)

      // Load the file through the download wrapper
      srcUrl = "/webapps/blackboard/content/downloadWrapper.jsp?href=" +  UrlUtil.encodeUrl(srcUrl);

      html.append("<iframe src='").append(srcUrl).append("' id='cleanSlate' class='cleanSlate' onload='page.setIframeHeightAndWidth();' width='100%'>")
          .append("</iframe>");
    }
    return html.toString();
  }

    /**
     * Render the "Mark Reviewed" link for content that has not been reviewed yet, or the
     * "Reviewed" link (which marks the content unreviewed again) for content that has.
     * Nothing is rendered unless the content is reviewable, the user has a course membership
     * and the Review Status feature is enabled for the course.
     * 
     * @param content   the Content object to render buttons for
     * @return          the button or buttons
     */
  public static String renderContentToggleReviewedLink(Content content)
    {
        BbResourceBundle avlBundle = BundleManagerFactory.getInstance().getBundle("avlrule");
        Context ctx = ContextManagerFactory.getInstance().getContext();
        CourseMembership cm = ctx.getCourseMembership();
        StringBuilder bodyContents = new StringBuilder();
        
        // Nothing renders unless the content is reviewable, the user has a course membership, and
        // Review Status is enabled for the context course.
        if (content.getIsReviewable() && (cm != null))
        {
          // check if the Review Status feature is enabled (not just if it's reviewable)
          String reviewStatusApplication = CourseNavigationApplicationType.REVIEW_STATUS.getApplicationString();
          boolean bReviewStatusEnabled = NavigationApplicationUtil.isCourseAppEnabled(reviewStatusApplication, ctx.getCourse().getId());
          
          // Render the html link
          if (bReviewStatusEnabled)
          {
              String contentIdStr = content.getId().getExternalString();
              
              // A reviewed date means the item was reviewed, so the link offers to mark it
              // unreviewed. Otherwise it offers to mark it reviewed.
              if (content.getContentStatus() != null && content.getContentStatus().getReviewedDate() != null)            
              {     
                  String reviewed = avlBundle.getString("reviewstatus.status.reviewed");
                  bodyContents.append("<a href=\"javascript:markUnreviewed('" + contentIdStr + "')\" class=\"button-5\"><img border=\"0\" src=\"/images/ci/icons/reviewed_li.gif\" alt=\"\"> " + reviewed + "</a>");
              }
              else
              {
                  String needsReview = avlBundle.getString("reviewstatus.status.markreviewed");
                  bodyContents.append("<a href=\"javascript:markReviewed('" + contentIdStr + "')\" class=\"button-5\"><img border=\"0\" src=\"/images/ci/icons/needsreview_li.gif\" alt=\"\"> " + needsReview + "</a>");
              }
          }
      }
        
      return bodyContents.toString();
    }
  
  /**
   * This method checks if the path to the content is available.
   * It checks that the course TOC holding the first item of the path is enabled and that
   * every item in the path passes its availability rules.
   * @param contentId  Id of the content to begin check the path from (returned list is reverse of this order)
   * @param userId UserId to calculate restricted content availability
   * @return boolean (true if everything is ok, false if something exists that is not available)
   */
  public static boolean getFullPathIsAvailable( Id contentId, Id userId ) throws PersistenceException, KeyNotFoundException
  {
    ContentDbLoader loaderContent = ContentDbLoader.Default.getInstance();
    boolean bIsAvailable = true;
    List<Content> lParentContent = loaderContent.loadPathAndStatus( contentId, userId, null );

    // Requires a non-empty path. The course TOC is looked up from the first element of the loaded
    // path.
    Id parentContetId = lParentContent.get(0).getId();
    try
    {
      CourseToc toc = CourseTocDbLoader.Default.getInstance().loadByContentId(parentContetId);
      if (!toc.getIsEnabled())
      {
        return false;
      }
    }
    catch (KeyNotFoundException knfe)
    {
      // No course TOC for this path; treat it as not available
      return false;
    }
    
    Iterator<Content> iterParentContent = lParentContent.iterator();
    while( iterParentContent.hasNext() )
    {
      Content parentContent = iterParentContent.next();
      // Every path item is checked. A single failing rule makes the result false.
      if( !parentContent.getContentStatus().getPassesRule() )
      {
        bIsAvailable = false;
      }
    }
    return bIsAvailable;
  }
  
  /**
   * Returns the List of ContextMenuItem  objects to be displayed on the drop down menu.
   * @param request  Servlet request
   * @param content  Content to be used for looking up menu items.
   * @param strCourseId current course id
   * @param isTabContent	true if the associated tab is Content Tab
   * @param strTabId id of the tab in case of WebDAV Tab
   * @param strArea current area ID (e.g., "studentView")
   * @param renderEditHtmlOption  whether or not to show the Edit HTML option in the context menu.
   *
   * @return The list of ContextMenuItem  objects.
   */
  public static List<ContextMenuItem> getContextMenuItems( HttpServletRequest request,
                                                            Content content,
                                                            String strCourseId,
                                                            boolean isTabContent,
                                                            String strArea,
                                                            String strTabId,
                                                            boolean renderEditHtmlOption) 
                                                            throws Exception 
  {
    BbResourceBundle commonBundle = BundleManagerFactory.getInstance().getBundle("common");
    BbResourceBundle assessmentBundle = BundleManagerFactory.getInstance().getBundle("assessment");
    BbResourceBundle csCommonBundle = BundleManagerFactory.getInstance().getBundle("cs_content");
    // Always true, so the menu block always runs.
    boolean designer = true;
    List<ContextMenuItem> contextMenuItems = new ArrayList<ContextMenuItem>();
    ContentHandlerWrapper contentHandlerWrapper = ContentHandlerWrapper.getDefaultInstance();
    
    if (designer)
    {
      //Modify menu item
      //Ask content handler for a a unique modify url from the content handler plugin
      //read in bundle value from content handler and add an item to the menu.
      boolean canCopy = true;
      boolean canRemove = true;
      boolean canModify = true;
      boolean forceRemove = false;
      
      ContentHandler ch = contentHandlerWrapper.getContentHandler(content);
      // Without a handler, only removal is offered, and it is forced.
      if (ch == null)
      {
        // This is in bad content handler mode, we do not allow modify or copy
        canCopy = false;
        canModify = false;
        canRemove = false;
        // Unless we force it because the legacy way of removing it is not going to work
        forceRemove = true;
      }
      else
      {
        // Check the Proxy Tool status
        String ptState = ProxyToolUtil.getInstance().getProxyToolState(ch);
        if (ptState != null) 
        {
          if (ptState.equalsIgnoreCase("unavailable")) 
          {
            canCopy = false;
            canModify = false;
          } 
          else if (ptState.equalsIgnoreCase("inactive")) 
          {
            canCopy = false;
            canModify = false;
            canRemove = false;
          } 
          else if (ptState.equalsIgnoreCase("doesnotexists")) 
          {
            canCopy = false;
            canModify = false;
            canRemove = false;
            forceRemove = true;
          }
        }
      }

      // Outside a tab, removal requires the delete course content entitlement.
      if (!isTabContent && 
          !CourseEntitlement.DELETE_COURSE_CONTENT.isEntitled())
      {
        canRemove = false;
        forceRemove = false;
      }
      //Copy menu item
      if (!CourseEntitlement.COPY_COURSE_CONTENT.isEntitled())
      {
        canCopy = false;
      }
      
      // Set the right tab parameters
      String contentIdStr = content.getId().getExternalString();
      String strHrefTabParams = "";
      if (isTabContent)
      {
        // Area and tab id are appended without encoding.
        strHrefTabParams = "&area=" + strArea + "&tab_id=" + strTabId;
      }

      if (canModify)
      {
        ContentHandler handler = contentHandlerWrapper.getContentHandler(content);
        String handlerType = handler.getHandle();
        if( !handlerType.equals(ContentHandlerInfo.Test.getHandle()) &&
            !handlerType.equals(ContentHandlerInfo.Survey.getHandle()))
        {
          if (handlerType.equals("resource/x-bb-wiki") && SecurityUtil.userHasEntitlement("course.wiki.CREATE"))
          {
            ContextMenuItem editWikiProperties = new ContextMenuItem();
            editWikiProperties.setTitle(commonBundle.getString("action.edit.properties"));
            editWikiProperties.setUrl(contentHandlerWrapper.getModifyUrl(content) + strHrefTabParams + "&method=editProperties");
            editWikiProperties.setId("edit_options");
            contextMenuItems.add(editWikiProperties);
          }

          if (isTabContent || CourseEntitlement.MODIFY_COURSE_CONTENT.isEntitled())
          {
            String url = contentHandlerWrapper.getModifyUrl(content) + strHrefTabParams;
            Id pluginId = handler.getPlugInId();
            if(pluginId != null && pluginId.isSet())
            {
              PlugIn plugin = PlugInManagerFactory.getInstance().getPlugIn(pluginId);
              // Legacy-UI plugin modify pages open inside the content wrapper, with the modify URL
              // encoded as the href.
              if(plugin.isLegacyUi())
              {
                String wrappedUrl = "/webapps/blackboard/content/contentWrapper.jsp?content_id=" + content.getId().getExternalString() + 
                    "&course_id=" + strCourseId + "&navItem=content";
                wrappedUrl += "&href=" + URLUTF8Encoder.encode(url, URLUTF8Encoder.Option.ALTERNATE_SPACE);
                url = wrappedUrl;
              }
            }
            
            ContextMenuItem modifyItem = new ContextMenuItem();
            modifyItem.setTitle(commonBundle.getString("action.modify"));
            modifyItem.setUrl(url);
            modifyItem.setId("edit");
            contextMenuItems.add(modifyItem);
          }
        }
        else
        {
          String strTitleModify = null;
          String strTitleModifyOptions = null;

          if (handlerType.equals(ContentHandlerInfo.Test.getHandle()))
          {
            strTitleModify = assessmentBundle.getString("caret.label_modify.test");
            strTitleModifyOptions = assessmentBundle.getString("caret.label_options.test");
          }
          else if (handlerType.equals(ContentHandlerInfo.Survey.getHandle()))
          {
            strTitleModify = assessmentBundle.getString("caret.label_modify.survey");
            strTitleModifyOptions = assessmentBundle.getString("caret.label_options.survey");
          }

          if (CourseEntitlement.MODIFY_ASSESSMENT.isEntitled())
          {
            ContextMenuItem modifyTest = new ContextMenuItem();
            modifyTest.setTitle(strTitleModify);

            modifyTest.setUrl(contentHandlerWrapper.getModifyUrl(content)
                + strHrefTabParams + "&method=modifyAssessment");
            modifyTest.setId("edit_assessment");
            contextMenuItems.add(modifyTest);
          }

          if (CourseEntitlement.DEPLOY_ASSESSMENT.isEntitled())
          {
            ContextMenuItem modifyOption = new ContextMenuItem();
            modifyOption.setTitle(strTitleModifyOptions);
            modifyOption.setId("edit_options");
            modifyOption.setUrl(contentHandlerWrapper.getModifyUrl(content)
                + strHrefTabParams + "&method=modifyOptions");
            contextMenuItems.add(modifyOption);
          }

          // Item analysis is offered only for tests, with gradebook modify rights and an available
          // service. The resolver fills in the content id placeholder.
          if (handlerType.equals(ContentHandlerInfo.Test.getHandle())
              && SecurityUtil.userHasEntitlement("course.gradebook.MODIFY"))
          {
            ItemAnalysisService iaService = ItemAnalysisServiceFactory.getInstance();
            if (iaService.isAvailable())
            {
              ContextMenuItem item = (ContextMenuItem) iaService
                  .getContextMenuItem();
              if (item != null)
              {
                item.setUrl(Resolver.getDefaultResolver(content).resolve(
                    item.getUrl() + "&content_id=@X@content.pk_string@X@"));
                contextMenuItems.add(item);
              }
            }
          }
        }
        
        if (renderEditHtmlOption &&
            (handlerType.equals(ContentHandlerInfo.ContentFile.getHandle())))
        {
          DocumentManagerEx docMgr = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
          List<ContentFile> contentFiles = ContentFileDbLoader.Default.getInstance().loadByContentId(
              content.getId(), null, true, false);
          // Edit HTML is offered only for file items whose first attached file the document
          // manager can edit. The link itself goes nowhere, and the onclick opens the editor
          // lightbox.
          if (contentFiles.size() > 0
              && docMgr.isContentFileEditable(request, content, contentFiles.get(0)))
          {
            // Edit HTML in Content Editor option
            ContextMenuItem modifyItem = new ContextMenuItem();
            String href = "/webapps/blackboard/execute/content/file?cmd=editHtml&mode=designer&content_id="
                + contentIdStr + "&course_id=" + strCourseId + "&isLightbox=true";
            String title = csCommonBundle.getString("content.edit.tool.name");
            modifyItem.setTitle(title);
            modifyItem.setUrl("#");
            modifyItem.setId("edit_html");
            modifyItem.setOnClick("page.openLightbox(this,'" + title + "','" + href + "');return false;");
            contextMenuItems.add(modifyItem);
          }
        }
      }

      // Copy and move appear only outside tabs. Move does not depend on the handler's own canCopy
      // check.
      if( !isTabContent && canCopy)
      {
        if( contentHandlerWrapper.canCopy( content ))
        {
          ContextMenuItem copyItem = new ContextMenuItem();
          copyItem.setTitle(commonBundle.getString("action.copy"));
          copyItem.setId( "copy");
          copyItem.setUrl("/webapps/blackboard/content/copyItem.jsp?course_id=" + strCourseId +
                          "&content_id=" + contentIdStr +  "&bIsTabContent=" + String.valueOf(isTabContent));
          contextMenuItems.add(copyItem);
        }
        
        //Move menu item
        ContextMenuItem moveItem = new ContextMenuItem();
        moveItem.setTitle(commonBundle.getString("action.move"));
        moveItem.setId("move");                                               
        moveItem.setUrl("/webapps/blackboard/content/copyItem.jsp?course_id=" + strCourseId +
                        "&content_id=" + contentIdStr + "&bIsTabContent="+String.valueOf(isTabContent)
                        + "&bIsMove=" + true);
        contextMenuItems.add(moveItem);
        
      }
      //Remove menu item
      if ( canRemove || forceRemove ) 
      {
        String removeUrl = contentHandlerWrapper.getRemoveUrl(content);
        if ( removeUrl != null ) 
        {
          ContextMenuItem removeItem = new ContextMenuItem();
          removeItem.setTitle(commonBundle.getString("action.remove"));
          // The handler's remove URL carries a placeholder that is replaced with the tab
          // parameters.
          removeUrl = removeUrl.replaceAll("@hrefTabParams@", strHrefTabParams);          
          removeItem.setUrl(removeUrl);                   
          removeItem.setId("remove");     
          contextMenuItems.add(removeItem);
        }
      }
      
      // if mode is text or iconAndtext, load external tag
      ContentListTag.DisplayMode displayMode = getDisplayMode();
      // In text and icon-and-text modes the external tag adaptor gets the same list object that
      // this method returns.
      if (displayMode == ContentListTag.DisplayMode.text || displayMode == ContentListTag.DisplayMode.iconAndText)
      {  
        
        Map<String, Object> attributeMap = new HashMap<String, Object>();
        attributeMap.put("contentID", content.getId());
        attributeMap.put("contentMenuItemList", contextMenuItems);
        attributeMap.put("strCourseId",strCourseId);
        IExternalTagAdaptor adaptor = IExternalTagAdaptor.Factory.getInstance("blackboard.plugin.goal.tag.AlignmentContextMenuItemExternalTagAdaptor");
        adaptor.setAttributeMap(attributeMap);
        adaptor.render();
      }
    }
    return contextMenuItems;
  }
   
  /**
   * Returns the display mode matching the current content view mode of the course.
   * 
   * @return DisplayMode specify the view mode
   */
  public static ContentListTag.DisplayMode getDisplayMode() throws Exception
  {
    ContentListTag.DisplayMode displayMode = null;
    String contentViewMode =  DisplayModeUtil.getCurrentContentViewMode();
     
     // Any mode other than icon-only or text-only, including an unknown one, maps to icon and
     // text. The current mode must not be null.
     if (contentViewMode.equals(Content.ContentView.ICON_ONLY.toFieldName()))
     {
       displayMode = ContentListTag.DisplayMode.icon;
     }
     else if (contentViewMode.equals(Content.ContentView.TEXT_ONLY.toFieldName()))
     {
       displayMode = ContentListTag.DisplayMode.text;
     }     
     else
     {
       displayMode = ContentListTag.DisplayMode.iconAndText;
     }    
     return displayMode;
  }

  /**
   * Returns the context menu for a top-level content item
   * @param request  Servlet request
   * @param content  Content to be used for looking up menu items.
   * @param strCourseId current course id
   * @param isTabContent	true if the associated tab is Content Tab
   * @param strTabId id of the tab in case of WebDAV Tab
   * @param strArea current area ID (e.g., "studentView")
   * @return the HTML representation of the context menu
   */
  public static String renderContentContextMenu( HttpServletRequest request,
                                                  Content content,
                                                  String strCourseId,
                                                  boolean isTabContent,
                                                  String strArea,
                                                  String strTabId) throws Exception
  {
    String contentIdStr = content.getId().getExternalString();
    String menuItemOrder = ContextMenuOrderUtil.getInstance().getOrder("webapps.blackboard.content.list.menu");
    String contentItemContextParams = "course_id=" + strCourseId + "&content_id=" + contentIdStr
        + "&bIsTabContent=" + String.valueOf(isTabContent);
    List<ContextMenuItem> contextMenuItems = getContextMenuItems( request,
                                                                  content,
                                                                  strCourseId,
                                                                  isTabContent, 
                                                                  strArea,
                                                                  strTabId,
                                                                  true);
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("ng_tags");
    String menuLinkTitle = bundle.getString("contextmenu.named.item.alt", content.getTitle());
    ContextMenuRenderer menuRenderer = ContextMenuRendererFactory.getContextMenuRenderer(
        ContextMenuRendererFactory.Type.DEFAULT_CONTEXT_MENU, contextMenuItems, menuLinkTitle,
        "/webapps/blackboard/execute/courseInfoBasedContextMenuGenerator", null, contentItemContextParams,
        menuItemOrder, false);
    return menuRenderer.render();
  }

  /**
   * Set three boolean request attributes that select which combination of text and icons to show,
   * based on the given view mode.
   * @param strViewMode "T", "I", or "X" for text only, icon only, or text and icon.
   * @param request HttpServletRequest
   */
  public static void setViewModeOnEditPage(String strViewMode, HttpServletRequest request)
  {
    boolean bIconOnly = false;
    boolean bTextOnly = false;
    boolean bIconTextOnly = false;
   
    // Each mode is accepted as its field name or as its single letter. An unknown value leaves all
    // three attributes false. strViewMode must not be null.
    if (strViewMode.equals(Content.ContentView.ICON_ONLY.toFieldName()) || strViewMode.equals("I"))
    {
      bIconOnly = true;
    }
    else if (strViewMode.equals(Content.ContentView.TEXT_ONLY.toFieldName()) || strViewMode.equals("T"))
    {
      bTextOnly = true;
    }
    else if (strViewMode.equals(Content.ContentView.TEXT_ICON_ONLY.toFieldName()) || strViewMode.equals("X"))
    {
      bIconTextOnly = true;
    }           
    request.setAttribute("bIconOnly", bIconOnly);
    request.setAttribute("bTextOnly", bTextOnly);
    request.setAttribute("bIconTextOnly", bIconTextOnly);
  }
    
  /**
   * Returns whether the supplied link target is a URL item (not a folder) with a non-empty URL,
   * so that its URL can be linked to directly.
   * If the supplied content item is null, the method always returns false.
   * @param linkContent content item to test
   * @return true if the content item's URL can be linked to directly and false otherwise.
   */
  private static boolean getLinkDisplaysDirectly(Content linkContent)
  {
    if (linkContent != null && linkContent.getRenderType() == Content.RenderType.URL && !linkContent.getIsFolder() &&
        !StringUtil.isEmpty(linkContent.getUrl()))
    {
      return true;
    }
    return false;
  }
  
  /**
   * Returns the final target of the supplied link Content item.  If the supplied
   * Content item is not a link, is a folder, or the target cannot be resolved, null will be returned.
   * @param contentItem Content item to get final link content item for
   * @return final Content item in the chain or null
   */
  private static Content getLinkContent(Content contentItem)
  {
    // Only non-folder link items are followed. Any failure while resolving the chain gives null.
    if (contentItem.getRenderType() == Content.RenderType.LINK && !contentItem.getIsFolder())
    {
      try
      {
        CourseLinkHelper clh = new CourseLinkHelper(contentItem);
        Content target = clh.getFinalTargetContentItem();
 
        return target;
      }
      catch (Exception e)
      {
        return null;
      }
    }
    return null;
  }
  
  /**
   * Utility method to get the content bundle.
   * @return the bundle
   */
  private static BbResourceBundle getContentBundle()
  {
    return BundleManagerFactory.getInstance().getBundle("content");
  }

  /**
   * Wraps HTML with the div class=vtbegenerated, unless it already starts with such a div.
   * 
   * @param htmlText
   * @param extraClasses
   * @return the wrapped HTML
   */
  public static String wrapWithVtbeGeneratedDiv(String htmlText, String extraClasses) {
    Matcher matcher = VTBE_GENERATED_DIV_PATTERN.matcher(htmlText);
    boolean leadingDivTagFound = false;
    // Is the leading div with the above class present?
    if (matcher.find() && htmlText.indexOf(matcher.group(0))==0)
    {
      leadingDivTagFound = true;
    }
    
    if (!leadingDivTagFound)     
    {
      // Wrap the whole content with the vtbegenerated div
      return "<div class=\"" + VTBE_GENERATED_CLASS + (StringUtil.notEmpty(extraClasses) ? " " + extraClasses : "")
              + "\">" + htmlText + "</div>";
    }  
    return htmlText;
  }

  /**
   * Strips leading HTML vtbegenerated div class tag. 
   * 
   * @param htmlText
   * @return the HTML without the leading div and its closing tag
   */
  public static String stripVtbeGeneratedDiv(String htmlText)
  {
    StringBuffer output = new StringBuffer();
    Matcher matcher = VTBE_GENERATED_DIV_PATTERN.matcher(htmlText);
    boolean leadingDivTagStripped = false;
    while (matcher.find())
    {
      if (htmlText.indexOf(matcher.group(0)) == 0)
      {
        matcher.appendReplacement(output, "");
        leadingDivTagStripped = true;
      }
    }
    matcher.appendTail(output);
    htmlText = output.toString();
    // The last "</div>" is removed only if an opening tag was stripped, and only if the text ends
    // with it. Example: <div class="vtbegenerated"><p>x</p></div> gives <p>x</p>.
    if (htmlText.endsWith("</div>") && leadingDivTagStripped)
    {
      htmlText = htmlText.substring(0, htmlText.lastIndexOf("</div>"));
    }

    return htmlText;
  }
}
