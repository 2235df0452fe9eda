/*
 * ONLY FOR THE xythosadmin.war, MAKES A jboss-web.xml FROM A TEMPLATE WITH THE ADMIN REALM NAME
 * FILLED IN AND ADDS IT UNDER WEB-INF. EVERYTHING ELSE COMES FROM EarFile.
 */
package com.bridelin.installer.util.j2ee;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.TextFile;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class JBoss4EarFile extends EarFile
	{
	public JBoss4EarFile(File p_dir, String p_name)
		{
		super(p_dir, p_name);
		m_dir=p_dir;
		}

	@Override
	public void preWarCreateHook(WarFile p_war, String p_adminRealmName) throws IOException
		{
		if (p_war.getName().equals("xythosadmin.war"))
			{
				{
				Properties l_props = new Properties();
				l_props.setProperty("Bridelin.AdminRealmName", p_adminRealmName);

				//BUILD jboss-web.xml FROM THE ORIGINAL TEMPLATE, BACKING UP ANY EXISTING ONE, AND FILL IN THE ADMIN REALM NAME
				TextFile l_origJBossWebXML=new TextFile(m_dir, m_origJBossWebXMLLocation);

				// THE COPY SITS BESIDE THE TEMPLATE IN j2ee/jboss UNDER THE EAR'S DIRECTORY, SO
				// THE WAR GETS A FILE NAMED jboss-web.xml. ONLY THE LAST PREVIOUS COPY SURVIVES AS
				// .old.
				TextFile l_jbossCustomDescriptor=new TextFile(l_origJBossWebXML.getParent(), "jboss-web.xml");
				if (l_jbossCustomDescriptor.exists())
					{
					File l_jbossCustomDescriptorBackup=new File(l_jbossCustomDescriptor.getAbsolutePath() + ".old");
					l_jbossCustomDescriptorBackup.delete();
					l_jbossCustomDescriptor.copyTo(l_jbossCustomDescriptorBackup);
					}

				l_origJBossWebXML.copyTo(l_jbossCustomDescriptor);
				// TOKENS ARE REPLACED IN THE COPY ONLY. THE .orig TEMPLATE STAYS UNCHANGED FOR
				// LATER RUNS.
				l_jbossCustomDescriptor.replaceTokens(l_props);

				p_war.addEntry(l_jbossCustomDescriptor, "WEB-INF");
				}
			}
		}

	private File m_dir;
	private String m_origJBossWebXMLLocation="j2ee/jboss/jboss-web.xml.orig";

	static
		{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/util/j2ee/JBoss4EarFile.java#12 $");
		}
	}
