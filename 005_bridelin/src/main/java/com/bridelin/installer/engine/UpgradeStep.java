/*
 * Runs one upgrade step by looking up a public method named m_stepMethod on the runtime class of
 * the context's Upgrade. That method must take a single UpgradeContext, and it is invoked with the
 * context. Subclasses override step to call Upgrade methods directly and pass placeholder method
 * names. The sub-version, message key, message args and step ID are kept in protected fields for
 * those subclasses.
 */
package com.bridelin.installer.engine;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * UpgradeStep is a class that invokes a single upgrade step method,
 * by name, with the upgrade context as its argument.
 *
 */
public class UpgradeStep 
{
  static
  {
    ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/engine/UpgradeStep.java,v 51.1 2005/11/15 01:02:45 jdoe Exp $");
  }
  
  protected int    m_subVersion;
  protected String[]      m_stepMsgArgs;
  protected String m_stepMethod, m_stepMsg, m_stepID;

  public UpgradeStep(int p_subVersion, String p_stepMethod, String p_stepMsg, String p_stepID)
  { this(p_subVersion, p_stepMethod, p_stepMsg, new String[0], p_stepID); }

  public UpgradeStep(int p_subVersion, String p_stepMethod, String p_stepMsg, String p_stepMsgArg, String p_stepID)
  { this(p_subVersion, p_stepMethod, p_stepMsg, new String[] { p_stepMsgArg }, p_stepID); }

  public UpgradeStep(int p_subVersion, String p_stepMethod, String p_stepMsg, String[] p_stepMsgArgs, String p_stepID)
  {   
    m_subVersion = p_subVersion;
    m_stepMethod = p_stepMethod;
    m_stepMsg = p_stepMsg;
    m_stepMsgArgs = p_stepMsgArgs;
    m_stepID = p_stepID;
  }

  public void step( UpgradeContext p_upgradeContext)
      throws InstallModelException, NoValueException
  {
      Exception l_e = null;
      Upgrade l_upgrade = p_upgradeContext.getUpgrade();

      try
      {
        // getMethod finds only public methods, so a step method that is not public fails with
        // NoSuchMethodException. The UpgradeContext class is resolved on first use and cached in
        // upgradeContextClass.
        Method l_method = l_upgrade.getClass().
            getMethod(m_stepMethod, new Class[] { upgradeContextClass == null ? (upgradeContextClass = classForName("com.bridelin.installer.engine.UpgradeContext")) : upgradeContextClass });

        l_method.invoke(l_upgrade, new Object[] { p_upgradeContext });
      }
      catch (NoSuchMethodException l_nsme)
      {  l_e = l_nsme; }
      catch (IllegalAccessException l_iae)
      {  l_e = l_iae; }
      catch (InvocationTargetException l_ite)
      {  
        // The step method's own exception is printed here, because the wrapper thrown below holds
        // only the InvocationTargetException around it.
        l_ite.getTargetException().printStackTrace();
        l_e = l_ite;
      }

      if (l_e != null)
      {
        l_e.printStackTrace();
        throw new InstallModelException("UPGRADE",
            "Illegal method: '"+m_stepMethod+"'", l_e);
      }
  }
  static Class upgradeContextClass;

  static Class classForName(String className) {
  	try {
  		return Class.forName(className);
  	} catch (ClassNotFoundException e) {
  		// A missing class becomes an Error, so it escapes step's catch clauses and is never
  		// wrapped in an InstallModelException.
  		throw new NoClassDefFoundError(e.getMessage());
  	}
  }

}
