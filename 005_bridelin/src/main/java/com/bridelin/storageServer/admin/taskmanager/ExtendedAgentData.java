package com.bridelin.storageServer.admin.taskmanager;

import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.admin.api.ArchivedLogicalTaskData;
import com.bridelin.util.Base64Internal;
import com.bridelin.util.XSSLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Extended data for agent: contains various pieces of information that is said to be
 * "detailed" only as compared to BasicAgentData. In fact, this information is more "speciffic".
 *
 */
public class ExtendedAgentData implements ArchivedLogicalTaskData, Serializable
  {
    static
      {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/taskmanager/ExtendedAgentData.java#2 $");
      }
    
    /**
     * The fields below are all null until the store sets them.
     */
    private SqlQueryDetailedData m_lastQuery = null;
    private SqlQueryDetailedData m_longestQuery = null;
    private String m_lastException = null;
    private String m_readStatus = null;
    private String m_changedStatus = null;
    
    /**
     * Sets the last SQL query executed by the agent
     * @param p_data SQL query (can be null to unset)
     */
    public void setLastQuery(final SqlQueryDetailedData p_data)
      {
        m_lastQuery = p_data;
      }

    /**
     * Sets the longest SQL query executed by the agent
     * @param p_data SQL query (can be null to unset)
     */
    public void setLongestQuery(final SqlQueryDetailedData p_data)
      {
        m_longestQuery = p_data;
      }
    
    /* (non-Javadoc)
     * @see com.bridelin.storageServer.admin.api.ArchivedLogicalTaskData#getLastQuery()
     */
    @Override
    public SqlQueryDetailedData getLastQuery()
      {
        return m_lastQuery;
      }

    /* (non-Javadoc)
     * @see com.bridelin.storageServer.admin.api.ArchivedLogicalTaskData#getLongestQuery()
     */
    @Override
    public SqlQueryDetailedData getLongestQuery()
      {
        return m_longestQuery;
      }
    
    /**
     * Sets the exception or error thrown by the agent, stored as its stack trace text
     * @param p_exception exception to set
     */
    public void setException(Throwable p_exception)
      {
        // Keeps the stack trace as text rather than the Throwable, so only a String is serialized.
        m_lastException = StringUtil.getExceptionStackTrace(p_exception);
      }

    /* (non-Javadoc)
     * @see com.bridelin.storageServer.admin.api.ArchivedLogicalTaskData#getLastExceptionText()
     */
    @Override
    public String getLastExceptionText()
      {
        return m_lastException;
      }
    
    /**
     * Sets how the agent uses cache.
     * @param p_readStatus string status how many read cache elements
     * @param p_changedStatus string status how many changed cache elements
     */
    public void setCacheStatuses(String p_readStatus, String p_changedStatus)
      {
        m_readStatus=p_readStatus;
        m_changedStatus=p_changedStatus;
      }
    
    /* (non-Javadoc)
     * @see com.bridelin.storageServer.admin.api.ArchivedLogicalTaskData#getReadCacheStatus()
     */
    @Override
    public String getReadCacheStatus()
      {
        return m_readStatus;
      }
    
    /* (non-Javadoc)
     * @see com.bridelin.storageServer.admin.api.ArchivedLogicalTaskData#getChangedCacheStatus()
     */
    @Override
    public String getChangedCacheStatus()
      {
        return m_changedStatus;
      }
    
    
      /** 
       * Decodes passed data from a string into this object.
       * @param encoded data to decode
       * @return Object as decoded from the string, or a new ExtendedAgentData if the data was unrecognizable
       */
      public static ExtendedAgentData decode(String encoded)
        {
          // Works the same way as BasicAgentData.decode(): IO or class errors give an empty
          // object, and a wrong type throws ClassCastException.
          try
            {
              byte[] l_data = Base64Internal.decode(encoded);
              ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(l_data));
              Object object = ois.readObject();
              ois.close();
              return (ExtendedAgentData)object;
            }
          catch (IOException | ClassNotFoundException e)
            {
              XSSLog.logException(37, "ExtendedAgentData:58",e);     
              return new ExtendedAgentData();
            }
        }
  
      /**
       * Encodes this object into a string.
       * @return Encoded string of this object, or empty string if encoding failed.
       */
      public String encode()
        {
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
              XSSLog.logException(37, "ExtendedAgentData:68",e);
              return "";
            } 
        }

    }
