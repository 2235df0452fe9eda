package com.bridelin.installer.upgrade.upgradeSteps;

import com.bridelin.storageServer.api.installer.InstallModelException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * An {@link UpgradeStep} represents a set of code that should be executed
 * by a {@link com.bridelin.installer.upgrade.Upgrader}. Each step records the
 * version it applies to.
 */

public class UpgradeStep
{
    ////////////////
    //  Constants //
    ////////////////
    
    private static final String SVN_HEADER = "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/upgrade/upgradeSteps/UpgradeStep.java#7 $";
	   static {com.bridelin.common.api.ClassVersionCache.addClass(SVN_HEADER);};
    
    /////////////////
    //  Constructors //
    /////////////////
    
    /**
     * Construct an UpgradeStep with an upgrade message and method to be executed.
     * 
     * @param majorVersion the upgrade version applied to
     * @param minorVersion the upgrade version applied to
     * @param subVersion the upgrade version applied to
     * @param stepMethod the upgrade method that must be executed
     * @param stepMsg the message key corresponding to this upgrade step
     */

    public UpgradeStep(int majorVersion, int minorVersion, int subVersion,
                            String stepMethod, 
                            String stepMsg,       
                            String stepID)
    {
        // An empty argument array, not null, so callers of getStepMsgArgs can iterate without a
        // null check.
        this(majorVersion, minorVersion, subVersion, stepMethod, stepMsg, new String[0], stepID);
    }
    
    /**
     * Construct an UpgradeStep with an upgrade message and method to be executed.
     * 
     * @param majorVersion the upgrade version applied to
     * @param minorVersion the upgrade version applied to
     * @param subVersion the upgrade version applied to
     * @param stepMethod the upgrade method that must be executed
     * @param stepMsg the message key corresponding to this upgrade step
     * @param stepMsgArg an argument to the step message
     */
    
    public UpgradeStep(int majorVersion, int minorVersion, int subVersion,
                                String stepMethod, 
                                String stepMsg, 
                                String stepMsgArg,
                                String stepID)
    {
        this(majorVersion, minorVersion, subVersion, stepMethod, stepMsg, new String[] {stepMsgArg}, stepID);
    }
    
    /**
     * Construct an UpgradeStep with an upgrade message, message arguments and method to be executed.
     * 
     * @param majorVersion the upgrade version applied to
     * @param minorVersion the upgrade version applied to
     * @param subVersion the upgrade version applied to
     * @param stepMethod the upgrade method that must be executed
     * @param stepMsg the message key corresponding to this upgrade step
     * @param stepMsgArgs variable length message arguments
     */
    
    public UpgradeStep(int majorVersion, int minorVersion, int subVersion,
                                String stepMethod,  
                                String stepMsg, 
                                String[] stepMsgArgs,
                                String stepID)
    {
        m_majorVersion = majorVersion;
        m_minorVersion = minorVersion;
        m_subVersion = subVersion;
        m_stepMethod = stepMethod;
        m_stepMsg = stepMsg;
        m_stepMsgArgs = stepMsgArgs;
        m_stepID = stepID;
    }

    /**
     * Construct an upgrade step with no method name. This constructor is only
     * available to subclasses which handle the {@link #step(com.bridelin.installer.upgrade.Upgrader)}
     * method in some way.
     * 
     * @param majorVersion the upgrade version applied to
     * @param minorVersion the upgrade version applied to
     * @param subVersion the upgrade version applied to
     * @param stepMsg the message key corresponding to this upgrade step
     * @param stepMsgArgs variable length message arguments
     * @param stepID the unique tag identifying this upgrade step
     */
    
    protected UpgradeStep(int majorVersion, int minorVersion, int subVersion,
                                  String stepMsg,   
                                  String[] stepMsgArgs,
                                  String stepID)
    {
        // The placeholder method name is only looked up if a subclass fails to override step();
        // then the lookup fails and step() throws.
        this(majorVersion, minorVersion, subVersion, "not-used", stepMsg, stepMsgArgs, stepID);
    }

    ///////////////
    // Accessors //
    ///////////////
    
    /**
     * Invokes the step method on the upgrader. This should be overridden
     * by subclasses that wish to perform actual work as part of the step.
     *
     * @param upgrader the upgrader object running this step
     */
    
    public void step(com.bridelin.installer.upgrade.Upgrader upgrader) throws InstallModelException, com.bridelin.common.api.NoValueException
    {
        Exception exception = null;
        try {
            // getMethod only finds public methods with no parameters, so the named method on the
            // upgrader must be public and take no arguments.
            Method meth = upgrader.getClass().getMethod(m_stepMethod);
            meth.invoke(upgrader);
        } catch (NoSuchMethodException nsme) {
            exception = nsme;
        } catch(IllegalAccessException iae) {
            exception = iae;
        } catch(InvocationTargetException ite) {
            // An exception thrown inside the invoked method arrives here wrapped, and is rethrown
            // as the cause of the InstallModelException.
            exception = ite;
        }
        // Any failure of the lookup or the call surfaces as a single InstallModelException naming
        // the method.
        if (exception != null) {
            exception.printStackTrace();
            throw new InstallModelException("UPGRADE","Illegal method: '" + m_stepMethod + "'", exception);
        }
    }

    /**
     * This upgrade step's unique ID.
     *
     * @return the ID associated with this upgrade step
     */
    
    public String getStepID()
    {
        return m_stepID;
    }
    
    /**
     * The upgrade step message's key.
     *
     * @return the key for this upgrade step
     */
    
    public String getStepMsg()
    {
        return m_stepMsg;
    }
    
    /**
     * The upgrade step message's arguments.
     *
     * @return the message arguments
     */
    
    public String[] getStepMsgArgs()
    {
        // Returns the stored array itself, so a caller that changes it changes this step's message
        // arguments.
        return m_stepMsgArgs;
    }
    
    /**
     * The major version this upgrade step is applied to.
     *
     * @return the upgraded major version
     */
    
    public int getStepMajorVersion()
    {
        return m_majorVersion;
    }
    
    /**
     * The minor version this upgrade step is applied to.
     *
     * @return the upgraded minor version
     */
    
    public int getStepMinorVersion()
    {
        return m_minorVersion;
    }
    
    /**
     * The sub version this upgrade step is applied to.
     *
     * @return the upgraded sub version
     */
    
    public int getStepSubVersion()
    {
        return m_subVersion;
    }
    
    ////////////
    // Data   //
    ////////////
    
    private int m_majorVersion, m_minorVersion, m_subVersion;
    private String m_stepMethod, m_stepMsg; 
    private String[] m_stepMsgArgs;
    private String m_stepID;
}
