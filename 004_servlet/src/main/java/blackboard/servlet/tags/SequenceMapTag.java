/*
 * Drives a multi-step sequence map: doStartTag creates an empty tab list, nested SequenceMapTabTag
 * handlers append to it, and doEndTag completes each tab from its navigation item, works out
 * per-request values and publishes them as request attributes before including the tabs JSP. Those
 * values are the current tab index and status, the next tab URL, the tab-click and dirty-check
 * behaviour, the cancel URL and the accessibility header. The helpers share the tab list and the
 * request, so their order in doEndTag matters: hrefs must exist before the next tab URL is read,
 * and the current tab index must be set before the first-tab check. Fields return to their
 * defaults in finally so the handler can be reused.
 */
package blackboard.servlet.tags;

import blackboard.data.navigation.NavigationItem;
import blackboard.data.navigation.NavigationItemControl;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.JsResource;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.servlet.data.SequenceMapTab;
import blackboard.servlet.tags.data.ContextTag;
import blackboard.servlet.util.InterfaceManager;
import blackboard.util.BundleUtil;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;
import blackboard.util.resolver.Resolver;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * This is the main driver for the tag and contains the {@link SequenceMapTabTag}s.
 * It also contains the data that applies to the sequence in general, not to a specific tab.
 */
public class SequenceMapTag extends TagSupport {

	/**
	 * Name of the client-side validation function; it is published only when not empty, so setting
	 * it empty leaves the attribute unset.
	 */
	private String onSubmitJsFunctionName = "sequence_map.validateFormPriorToSubmit";
	private String cancelUrl;
	/**
	 * Created by doStartTag and set to null by reset, so addSequenceMapTab only works between
	 * those two calls.
	 */
	private List<SequenceMapTab> sequenceMapTabsList;
	/**
	 * Prepended to each tab's navItem to form the navigation item handle.
	 */
	private String navItemPrefix;
	private boolean includeStatusRadioButtons = true;
	private boolean onTabChangeMustSubmit;
	private String onTabClickMsg;
	private String formElementsToIgnoreDuringDirtyCheck;
	private boolean ignoreDirtyCheck;
	private String _accessibilityHeader = null;

	// This is used as the cancel URL in case one is not given.
	private static final String cancelUrlDefault = "javascript:history.go(-1)";

	/* (non-Javadoc)
	 * @see javax.servlet.jsp.tagext.Tag#doStartTag()
	 */
	@Override
	public int doStartTag() {
		init();
		return EVAL_BODY_INCLUDE;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.jsp.tagext.Tag#doEndTag()
	 */
	@Override
	public int doEndTag() throws JspTagException {

		try {
			// Must run first, because it fills the href, title and alt text that setNextTabUrl and
			// the JSP read.
			setupTabHrefs();
			setRequestAttribute("sequenceMapTabs", sequenceMapTabsList);

			if (StringUtil.notEmpty(onSubmitJsFunctionName)) {
				setRequestAttribute("onSubmitJsFunctionName", onSubmitJsFunctionName);
			}

			// Must run before makeAllTabsNotStartedIfNeeded, which reads the currentTabIndex
			// attribute set here.
			setCurrentTabInfo();
			setNextTabUrl();
			setClickTabBehavior();
			setFormElementsToIgnoreDuringDirtyFormCheck();
			makeAllTabsNotStartedIfNeeded();

			// this is needed because on page load we need to remember the value of the default
			// for the selects before the user may have changed them
			JspResourceIncludeUtil resourceIncludeUtil = JspResourceIncludeUtil.getThreadInstance();
			resourceIncludeUtil.addOnLoadJsSnippet("sequence_map.initialDefaultValue();");

			setRequestAttribute("cancelUrl", getCancelUrl());
			setRequestAttribute("includeStatusRadioButtons", includeStatusRadioButtons);
			if(_accessibilityHeader == null) {
				// Used only when the page supplied no header; the text comes from the "ng_tags"
				// bundle.
				_accessibilityHeader = BundleUtil.getMessage("ng_tags", "sequencemap.accessibility.header");
			}
			setRequestAttribute("accessibilityHeader", _accessibilityHeader);

			String prevTabIndex = pageContext.getRequest().getParameter("sequenceMapPreviousTabIndex");
			// A non-numeric value such as "2a" makes parseInt throw, and the exception is turned
			// into a SecurityException below; an absent or empty parameter skips the check.
			if (StringUtil.notEmpty(prevTabIndex)) {
				// Only validates that the previous tab index is numeric.
				Integer.parseInt(prevTabIndex); //Potential Security Exception.
			}

			InterfaceManager.includeNoFlush(pageContext, "/taglib/sequence-map-tabs.jsp");
		} catch (NumberFormatException nfe) {
			// Caught before the general clause so a malformed index surfaces as a
			// SecurityException rather than a JspTagException.
			throw new SecurityException("Invalid Request", nfe);
		} catch (Exception e) {
			throw new JspTagException(e);
		} finally {
			// Runs even on failure, so a reused handler starts again from the defaults.
			reset();
		}

		return EVAL_PAGE;
	}

	private void setRequestAttribute(String key, Object value) {
		pageContext.getRequest().setAttribute(key, value);
	}

	private void setFormElementsToIgnoreDuringDirtyFormCheck() {
		// The token string is passed as given and may be null; the ignore-all flag is set only
		// when ignoreDirtyCheck is true and is otherwise left off the request.
		setRequestAttribute("ignoreFormElementsForDirtyCheckTokens", formElementsToIgnoreDuringDirtyCheck);

		if (ignoreDirtyCheck) {
			setRequestAttribute("ignoreAllFormElementsForDirtyCheckTokens", true);
		}
	}

	public void setIgnoreDirtyCheck(boolean check) {
		ignoreDirtyCheck = check;
	}

	private void setClickTabBehavior() {
		if (onTabChangeMustSubmit) {
			setRequestAttribute("onTabChangeMustSubmit", true);
		} else {
			setRequestAttribute("onTabChangeMustSubmit", false);
		}

		// A page-supplied message wins; otherwise the localized save-changes confirmation is used,
		// and both pass through JsResource.encode.
		if (StringUtil.notEmpty(onTabClickMsg)) {
			setRequestAttribute("onTabClickMsg", JsResource.encode(onTabClickMsg));
		} else {
			setRequestAttribute("onTabClickMsg", JsResource.encode(getLocalizedText("sequenceMap.jsMessage.confirmSaveChanges")));
		}
	}

	private void setupTabHrefs() {
		if (CollectionUtils.isEmpty(sequenceMapTabsList)) {
			return;
		}

		for (SequenceMapTab tab : sequenceMapTabsList) {
			// For example, prefix "cp_" and navItem "step1" give the handle "cp_step1"; with no
			// prefix the handle is just the navItem.
			String tabNavItem = getNavItemPrefix() + tab.getNavItem();
			try {
				// Any failure to load or resolve an item aborts the whole render as a
				// RuntimeException, which doEndTag wraps in a JspTagException.
				NavigationItem navigationItem = NavigationItemDbLoader.Default.getInstance().loadByInternalHandle(tabNavItem);
				Resolver resolver = Resolver.getDefaultResolver();
				String link = resolver.resolve(navigationItem.getHref());
				String title = resolver.resolve(navigationItem.getLabel());
				tab.setAltText(getTabAltText(tab, navigationItem));
				tab.setHref(link);
				// The navigation item's label replaces any title the tab tag supplied.
				tab.setTitle(title);
			} catch(Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	private String getLocalizedText(String resourceKey) {
		return LocalizationUtil.getBundleString("tags", resourceKey);
	}

	private String getTabAltText(SequenceMapTab tab, NavigationItem navigationItem) {
		String altText = tab.getAltText();
		// The tab's own alt text wins; the navigation item description is used only when that text
		// is empty.
		if (StringUtil.isEmpty(altText)) {
			altText = navigationItem.getDescription();
		}

		String altTextStatusDescription = getTabAltStatusDescription(tab);
		// For example, description "Details" on a completed tab gives "Details " followed by the
		// localized completed text; with no matching status the result ends in a space.
		return altText + " " + altTextStatusDescription;
	}

	private String getTabAltStatusDescription(SequenceMapTab tab) {
		String altTextStatusDescription = null;
		// The checks run in order (completed, then in progress, then not started) and the first
		// match wins.
		if (tab.isCompleted()) {
			altTextStatusDescription = getLocalizedText("sequenceMap.completedAltText");
		} else if (tab.isInProgress()) {
			altTextStatusDescription = getLocalizedText("sequenceMap.inProgressAltText");
		} else if (tab.isNotStarted()) {
			altTextStatusDescription = getLocalizedText("sequenceMap.notStartedAltText");
		} else {
			altTextStatusDescription = "";
		}
		return altTextStatusDescription;
	}

	private String getCancelUrl() {
		// Falls back from the page-supplied URL to the parent navigation item's URL, and then to
		// the browser-history default.
		if (StringUtil.isEmpty(cancelUrl)) {
			ContextManager cm = ContextManagerFactory.getInstance();
			Context ctx = cm.getContext();

			NavigationItemControl nic = ContextTag.getNavigationItemControl(pageContext);
			if (nic != null) {
				if (null != nic.loadParent()) {
					// The URL is built for the course, user and group of the current context.
					cancelUrl = nic.loadParent().getUrl(ctx.getCourse(), ctx.getUser(), ctx.getGroup());
				}
			}
		}

		if (StringUtil.isEmpty(cancelUrl)) {
			cancelUrl = cancelUrlDefault;
		}

		return cancelUrl;
	}

	private void init() {
		sequenceMapTabsList = new ArrayList< >();
	}

	/**
	 * Sets the index and the status of the current tab as request attributes.
	 */
	private void setCurrentTabInfo() {
		if (CollectionUtils.isEmpty(sequenceMapTabsList)) {
			return;
		}

		// The first tab flagged as current wins; if no tab is flagged, neither currentTabIndex nor
		// currentTabStatus is set.
		for (int i = 0; i < sequenceMapTabsList.size(); i++) {
			SequenceMapTab tab = sequenceMapTabsList.get(i);
			if (tab.isCurrentTab()) {
				setRequestAttribute("currentTabIndex", i);
				setRequestAttribute("currentTabStatus", tab.getStatus());
				break;
			}
		}
	}

	private void makeAllTabsNotStartedIfNeeded() {
		// Requires both that the first tab is current and that tab changes submit the form.
		if (isUserOnFirstTab() && onTabChangeMustSubmit) {
			setRequestAttribute("makeAllTabsNotStarted", true);
		}
	}

	/**
	 * getFirstTab returns the tab at index 0, so this is true only when the first tab is the
	 * current tab.
	 */
	private boolean isUserOnFirstTab() {
		SequenceMapTab firstTab = getFirstTab();
		return firstTab != null && firstTab.isCurrentTab();
	}

	private SequenceMapTab getFirstTab() {
		Integer currentTabIndex= (Integer)pageContext.getRequest().getAttribute("currentTabIndex");
		// Returns null when no current tab was found, because setCurrentTabInfo sets
		// currentTabIndex only for a flagged tab.
		if (currentTabIndex == null || CollectionUtils.isEmpty(sequenceMapTabsList)) {
			return null;
		}
		return sequenceMapTabsList.get(0);
	}

	private void setNextTabUrl() {
		if (CollectionUtils.isEmpty(sequenceMapTabsList)) {
			return;
		}

		// For example, with three tabs and the second current, i = 1 passes 2 < 3, so nextTabUrl
		// becomes the third tab's href; when the last tab is current, no attribute is set.
		for (int i = 0; i < sequenceMapTabsList.size(); i++) {
			if (i + 1 < sequenceMapTabsList.size()) {
				if (sequenceMapTabsList.get(i).isCurrentTab()) {
					if (i + 1 < sequenceMapTabsList.size()) {
						setRequestAttribute("nextTabUrl", sequenceMapTabsList.get(i + 1).getHref());
					}
				}
			}
		}
	}

	private void reset() {
		sequenceMapTabsList = null;
		cancelUrl = null;
		onSubmitJsFunctionName = "sequence_map.validateFormPriorToSubmit";
		includeStatusRadioButtons = true;
		navItemPrefix = null;
		onTabChangeMustSubmit = false;
		formElementsToIgnoreDuringDirtyCheck = null;
		ignoreDirtyCheck = false;
		_accessibilityHeader = null;
	}

	public void addSequenceMapTab(SequenceMapTab sequenceMapTab) {
		// Called by nested SequenceMapTabTag handlers and depends on doStartTag having created the
		// list.
		sequenceMapTabsList.add(sequenceMapTab);
	}

	public void setOnSubmitJsFunctionName(String onSubmitJsFunctionName) {
		this.onSubmitJsFunctionName = onSubmitJsFunctionName;
	}

	public void setCancelUrl(String cancelUrl) {
		this.cancelUrl = cancelUrl;
	}

	public void setNavItemPrefix(String navItemPrefix) {
		this.navItemPrefix = navItemPrefix;
	}

	public String getNavItemPrefix() {
		// A null or empty prefix becomes "" so the handle built in setupTabHrefs does not start
		// with "null".
		if (StringUtil.isEmpty(navItemPrefix)) {
			return "";
		}

		return navItemPrefix;
	}

	public void setIncludeStatusRadioButtons(boolean includeStatusRadioButtons) {
		this.includeStatusRadioButtons = includeStatusRadioButtons;
	}

	public void setOnTabChangeMustSubmit(boolean onTabChangeMustSubmit) {
		this.onTabChangeMustSubmit = onTabChangeMustSubmit;
	}

	public void setFormElementsToIgnoreDuringDirtyCheck(String formElementsToIgnoreDuringDirtyCheck) {
		this.formElementsToIgnoreDuringDirtyCheck = formElementsToIgnoreDuringDirtyCheck;
	}

	public void setOnTabClickMsg(String msg) {
		this.onTabClickMsg = msg;
	}
	public void setAccessibilityHeader(String msg) {
		this._accessibilityHeader = msg;
	}
}
