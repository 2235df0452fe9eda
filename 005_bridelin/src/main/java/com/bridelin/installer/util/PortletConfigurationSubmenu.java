package com.bridelin.installer.util;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.api.installer.InstallModel;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

/**
* Prompts the user with help in configuring the portlet
*
*/
public class PortletConfigurationSubmenu
{
	protected InstallModel m_installModel;
	
	/**
	* the largest number on the menu
	*/
	private static final int MENU_MAX = 2;
	
	// These are indexed from 1, 0 = EXIT
	protected static final int EXIT = 0;

	public PortletConfigurationSubmenu( InstallModel p_installModel )
	{
		m_installModel = p_installModel;
	}

	public void doMenu( SafeBufferedReader p_reader ) throws IOException, BridelinException
	{
		int l_choice;
		do
		{
			printMenu();
			// SafeBufferedReader turns end of stream into "", so a blank line and a closed input
			// both leave the submenu here without building anything.
			String l_num = InstallerUtil.trimString( p_reader.readLine() );
			if (StringUtils.isEmpty(l_num)) 
					return;
			
			try{
				// A non-numeric entry becomes -1, which runs no action and does not end the loop,
				// so the menu is shown again.
				l_choice = Integer.parseInt( l_num );
			}
			catch (NumberFormatException l_nfe)
			{
				InstallerUtil.println( "INVALID_CHOICE" );
				l_choice = -1;
			}

			// only do the action if a number between 1 and MENU_MAX was chosen
			if ( l_choice > 0 && l_choice <= MENU_MAX )
			{
				switch ( l_choice )
				{
					case 1: // One-Server
						m_installModel.createPortletInstallationPackage( true );  // true = a single server
						break;

					case 2: // Multiple Servers
						m_installModel.createPortletInstallationPackage( false ); // false = multiple servers
						break;
				}
			}
		// continue displaying the menu until EXIT is chosen or the Safebufferedreader is closed.
		} while ( l_choice != EXIT && !p_reader.isClosed() );

	} // doMenu

	/**
	* Prints out the menu
	*/
	private void printMenu() throws IOException
	{
		InstallerUtil.println();
		InstallerUtil.println( "XM_PORTLET_SUBMENU" );
		InstallerUtil.print( "  " ); InstallerUtil.println( "XM_PORTLET_BUILD_ONE_SERVER" );
		InstallerUtil.print( "  " ); InstallerUtil.println( "XM_PORTLET_BUILD_MULTIPLE_SERVERS" );
		InstallerUtil.print( "  " ); InstallerUtil.println( "XM_EXIT_PORTLET_SUBMENU" );
		InstallerUtil.print( "[0]: " );

	} // printMenu

	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/util/PortletConfigurationSubmenu.java#2 $");
	}

} // PortletConfigurationSubmenu
