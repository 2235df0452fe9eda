package com.bridelin.storageServer.admin.taskmanager;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.util.Base64Internal;
import com.bridelin.util.XSSLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Timestamp;

import org.apache.commons.lang.StringUtils;

/**
 * Basic data passed to agent with each task, such as the owner, times, flags and the
 * thread name. Most of the data is read-only.
 * 
 */
public class BasicAgentData implements Serializable 
  {
  /**
   * Cached owner from getOwner(); transient, so it is never serialized and is looked up again
   * after decode().
   */
  private transient UserBase m_user = null;
  /**
   * Set once every lookup has failed, so getOwner() stops calling PrincipalManager and returns
   * null from then on.
   */
  private transient boolean m_noMoreFindUser = false;
  
  private boolean m_isMultiTransaction=false;
  /**
   * Default owner id, used when the no-argument constructor or a failed decode() builds the
   * object.
   */
  private String m_ownerPrincipalId = "NO_USER@PUBLIC";
  /**
   * Times are kept as epoch milliseconds, with -1 meaning "not set", so the class serializes
   * without Timestamp objects.
   */
  private long m_startTime = -1;
  private long m_finishTime = -1;
  private int m_operationType = 0;
  private boolean m_canBeKilled = false;
  private boolean m_isRunning = false;
  private boolean m_isKillRequested = false;
  private boolean m_superuser = false;
  private String m_threadName = "";
  
  static
    {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/taskmanager/BasicAgentData.java#3 $");
    }
  
  /**
   * Constructor allows for setting all parameters by hand. 
   * @param p_ownerPrincipalId ID of the owner of the task
   * @param p_startTime Time when the task was created
   * @param p_finishTime Time when the task completed, was cancelled or failed (null if still running) 
   * @param p_operationType Type of operation.
   * @param p_canBeKilled If the task can be set as requested to be treated as killed.
   * @param p_isRunning If the task is noted to be active
   * @param p_isKillRequested If the task is noted to be requested to be killed
   * @param p_superuser If superuser permissions are in use with the task
   * @param p_threadName If the name of the thread
   * @param p_isMultiTransaction  if the task allows multiple transactions to run
   */
  public BasicAgentData(String p_ownerPrincipalId, 
                        Timestamp p_startTime, 
                        Timestamp p_finishTime, 
                        int p_operationType, 
                        boolean p_canBeKilled, 
                        boolean p_isRunning, 
                        boolean p_isKillRequested, 
                        boolean p_superuser, 
                        String p_threadName,
                        boolean p_isMultiTransaction)
    {
      // Runs the field initializers; every field is then overwritten below.
      this();
      m_ownerPrincipalId = p_ownerPrincipalId;
      // A null Timestamp maps to -1, which getStartTime() turns back into null.
      if (p_startTime != null)
        m_startTime = p_startTime.getTime();
      else
        m_startTime = -1;
      if (p_finishTime != null)
        m_finishTime = p_finishTime.getTime();
      else
        m_finishTime = -1;
      m_operationType = p_operationType;
      m_canBeKilled = p_canBeKilled;
      m_isRunning = p_isRunning;
      m_isKillRequested = p_isKillRequested;
      m_superuser = p_superuser;
      m_threadName = p_threadName;
      m_isMultiTransaction = p_isMultiTransaction;
    }
  
  /**
   * Basic empty constructor: all values are set to defaults.
   */
  public BasicAgentData()
    {
     m_isMultiTransaction=false;
    }
 
  /**
   * Gets the owner principal of the task.
   * @return UserBase owner
   */
  public UserBase getOwner()
    {
      // After a failed lookup this returns null at once and does not query again.
      if (m_noMoreFindUser)
        return null;
      if (m_user != null)
        return m_user;
      // A blank id skips the first lookup and goes straight to the fallback below.
      if (!StringUtils.isBlank(m_ownerPrincipalId))
         {
          try
            {
              m_user = PrincipalManager.findUser(m_ownerPrincipalId);
            }
          catch (BridelinException l_e)
            {
              XSSLog.logException(25, "BasicAgentData:102", l_e);
              m_user = null;
            }
         }
      // When the owner cannot be found, the unauthenticated principal is looked up and stored in
      // m_user. This call still returns null, and the flag makes later calls return null too.
      if (m_user == null)
         {
          try
            {
              m_user = PrincipalManager.findUser(PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID);
            }
          catch (BridelinException l_e)
            {
              XSSLog.logException(25, "BasicAgentData:112", l_e);
              m_user = null;
            } 
          m_noMoreFindUser = true;
          return null;
        }
      return m_user;
    }

  /**
   * Gets the time when the task was created.
   * @return Time of creation, or null if not set.
   */
  public Timestamp getStartTime()
    {
      // Any negative value means unset, not only -1.
      if (m_startTime < 0)
        return null;
      return new Timestamp(m_startTime);
    }

  /**
   * Gets thetime when the task completed, was cancelled or failed.
   * @return Time of termination, or null if not set (task still running).
   */
  public Timestamp getFinishTime()
    {
      // Negative means the task has not finished, or the time was never given.
      if (m_finishTime < 0)
        return null;
      return new Timestamp(m_finishTime);
    }

  /**
   * Gets the type of operation of the task.
   * @return operation type
   */
  public int getOperationType()
    {
      return m_operationType;
    }

  /**
   * If the task can be set as requested to be treated as killed.
   * @return true if the task can be killed, false otherwise
   */
  public boolean canBeKilled()
    {
      return m_canBeKilled;
    }

  /**
   * If the task is noted to be active.
   * @return true if the task is active, false otherwise
   */
  public boolean isRunning()
    {
      return m_isRunning;
    }

  /**
   * If the task is noted to be requested to be killed.
   * @return true if the task is requested to be killed, false otherwise
   */
  public boolean isKillRequested()
    {
      return m_isKillRequested;
    }

  /**
   * Marks that the task should be killed.
   */
  public void setKillRequested()
    {
      // Set only, never cleared. It is applied whether or not canBeKilled() is true.
      m_isKillRequested = true;
    }

  /**
   * If the default superuser permissions are in use with the task.
   * @return true if superuser permissions are in use, false otherwise
   */
  public boolean hasSuperuserPermissions()
    {
      return m_superuser;
    }  
  /**
   * If the multi-transaction  permissions are in use with the task.
   * @return true if multi trasactions permissions are in use, false otherwise
   */
  public boolean isMultiTransaction()
    {
      return m_isMultiTransaction;
    }
  
  /**
   * Gets the name of the thread that is (or was?) executing the task.
   * @return name of the thread
   */
  public String getThreadName()
    {
      return m_threadName;
    }  

  /**
   * Decodes passed data from a string into this object.
   * @param encoded data to decode
   * @return object as decoded from the string, or a new BasicAgentData if the data was unrecognizable
   */
  public static BasicAgentData decode(String encoded)
    {
      // Any IO or class error gives a default object instead of an exception. A stream holding
      // some other class would throw ClassCastException, which is not caught here.
      try
        {
          byte[] l_data = Base64Internal.decode(encoded);
          ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(l_data));
          Object object = ois.readObject();
          ois.close();
          return (BasicAgentData)object;
        }
      catch (IOException | ClassNotFoundException e)
        {
          XSSLog.logException(37, "BasicAgentData:63",e);     
          return new BasicAgentData();
        }
    }
  
  /**
   * Encodes this object into a string.
   * @return Encoded string of this object, or empty string if encoding failed.
   */
  public String encode()
    {
      // The transient owner cache is left out of the encoded form.
      try 
        {
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          ObjectOutputStream oos = new ObjectOutputStream(baos);
          oos.writeObject(this); 
          oos.close();
          return new String(Base64Internal.encodeBytes(baos.toByteArray()));
        }
      catch (IOException e)
        {
          XSSLog.logException(37, "BasicAgentData:72",e);
          // An empty string marks that encoding failed.
          return "";
        } 
    }
  }
