/*
 * Builds the preferences page as a module result. getDetailsWidget creates the tabbed details
 * widget on first use and caches it. Each tab section links to its own action path, which carries
 * the current security token. getConfigJSON packs the initial module, the widget's config, an
 * optional exit button and localized strings into one JSON object for the client. The password and
 * toolbar tabs are added only when the user qualifies for them, so the widget holds between two
 * and four sections.
 */
package com.bridelin.webview.actions;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webui.WebuiLog;
import com.bridelin.webview.BridelinAction;
import com.bridelin.webview.setup.PasswordAction;
import com.bridelin.webview.widgets.Button;
import com.bridelin.webview.widgets.GenericDetailsSection;
import com.bridelin.webview.widgets.GenericDetailsWidget;
import com.bridelin.webview.widgets.xmodule.ModuleResult;

import java.util.ArrayList;

import org.json.JSONObject;

public class PreferencesAction extends ModuleResult 
{
	/**
	@see ModuleResult#getInitialModule()
	**/
	public String getInitialModule() 
	{
		// USERINFO is also the key of the first section that initDetailsWidget always adds, so the
		// page opens on a tab that is sure to exist.
		return USERINFO;
	}
	
	
	/**
	@see ModuleResult#getDetailsWidget()
	**/
	public GenericDetailsWidget getDetailsWidget() throws BridelinException
	{
		// If initDetailsWidget throws, the exception is logged and rethrown and the field stays
		// null, so the next call tries to build the widget again.
		if ( m_detailsWidget == null )
		{
			try 
        	{
	            m_detailsWidget = initDetailsWidget();
        	} 
        	catch ( BridelinException l_xe ) 
        	{
	            WebuiLog.logError( "PreferencesAction:66", "Got exception trying to initialize generic details widget", l_xe );
				throw l_xe;
        	}
		}
		return m_detailsWidget;
	}
	
	
	/**
	@see ModuleResult#getConfigJSON()
	**/
	public JSONObject getConfigJSON() 
	{
		JSONObject l_json = new JSONObject();

		try
		{
			// Any exception from these puts, including a failed widget build, is caught below and
			// only logged. The caller then gets a partly filled object; for example, a widget
			// failure leaves only "initialModule".
			l_json.put( "initialModule", getInitialModule() );
			l_json.put( "detailsWidgetConfig", getDetailsWidget().toJSON() );
			
			// getExitButton returns null here, so the "exitButton" key is left out unless a
			// subclass overrides it.
			if ( getExitButton() != null )
				l_json.put( "exitButton", getExitButton().toJSON() );
			
			// FIXME - make this a part of some function that can be shared between modules
			JSONObject l_strings = new JSONObject();
			// APPLY is the only localized string passed to the client.
			l_strings.put( "APPLY", getText( "APPLY" ) );
			l_json.put( "strings", l_strings );
		}
		catch( Exception l_e ) 
		{
			WebuiLog.logError( "PreferencesAction:82", "Got exception creating JSON for prefs", l_e );
		}
		return l_json;
	}
	
	
	public static String getPreferencesPath( String p_securityToken )
	{
		// The entry name is null, so the preferences path is not tied to any file system entry.
		return BridelinAction.getActionPath( null, "preferences", p_securityToken );
	}
	
	
	/**
	This method doesn't do anything.
	**/
	public String execute()
	{
		return SUCCESS;
	}
	
	
	public String getTitle()
	{
		try 
		{
			// The display name is HTML-escaped before it is put into the PREFERENCES_FOR message.
			// If the user lookup throws, the title falls back to an empty string.
			return getText( "PREFERENCES_FOR", 
				new String[] { ServletUtil.makeHtmlSafe( getUserBase().getDisplayName() ) } );
			
		}
		catch ( BridelinException l_xe ) 
		{
			WebuiLog.logError( "PreferencesAction:140", "Exception getting title", l_xe );
			return "";
		}
	}
	
	
	public String getPageTitle()
	{
		return getText( "XM_PREFERENCES_MANAGE" );
	}

	
	public Button getExitButton()
	{
		return null;
	}
	
	
	protected GenericDetailsWidget initDetailsWidget() throws BridelinException
	{
		// This is only the list's starting capacity; the list holds two, three or four sections
		// depending on the checks below.
		final int NUM_SECTIONS = 3;
		ArrayList<GenericDetailsSection> l_sections = new ArrayList<GenericDetailsSection>( NUM_SECTIONS );
		GenericDetailsWidget l_detailsWidget = new GenericDetailsWidget(
			"right_page_content", "tabList", "preferencesForm", "sectionListCell", l_sections );		
		
		GenericDetailsSection l_section = new GenericDetailsSection( 
            USERINFO, getText( "XM_PREFERENCES_USERINFO" ), getActionPath( null, "userInfoPrefs", getSecurityToken() ), false );
		l_sections.add( l_section );
		
		// Test to see if they can change their password
		if ( PasswordAction.canChangePassword() )
		{
			l_section = new GenericDetailsSection( 
				PASSWORD, getText( "XM_PREFERENCES_PASSWORD" ), getActionPath( null, "passwordPrefs", getSecurityToken() ), false );
			l_sections.add( l_section );
		}
		
        l_section = new GenericDetailsSection(
            EMAIL_PREFS, getText( "XM_PREFERENCES_EMAILSETTINGS" ), getActionPath( null, "rmEmailSettings", getSecurityToken() ), false);
		l_sections.add(l_section);
		
		// Ticket users and unauthenticated users get no toolbar preferences tab.
		if ( !isTicketUser() && !isUnauthenticatedUser()) {
			l_section = new GenericDetailsSection(
				TOOLBAR_PREFS, getText( "XM_MENU_TAB_TOOLBAR" ), getActionPath( null, "toolbarButtonPrefs", getSecurityToken() ), false );
			l_sections.add( l_section );
		}
		return l_detailsWidget;
	}
	
	
	////////////////////////////////////////////////////////////////////////////
    //
    //	Member variables
    //
    ////////////////////////////////////////////////////////////////////////////
	
	public static final String USERINFO = "userInfo";
	/**
	 * These keys identify sections in the widget, and getInitialModule returns one of them.
	 */
	public static final String PASSWORD = "password";
	public static final String EMAIL_PREFS = "emailPrefs";
	public static final String TOOLBAR_PREFS = "toolbarPrefs";
	
	private GenericDetailsWidget m_detailsWidget = null;
	
	
	//	Class version caching
	static 
	{
		ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/releases/7.2.96/wfs/src/com/bridelin/webview/actions/PreferencesAction.java#2 $" );
	}
}
