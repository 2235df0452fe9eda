/*
 * Runs one process-wide SMB (CIFS) file server built from the current server group's settings.
 * Alongside it run a host announcer for each virtual server that has shares, and a NetBIOS name
 * server that carries the configured alias names. startIfNecessary builds a fresh SMBConfiguration
 * and, only when it differs from the last one applied, records it and calls startRunning.
 * startRunning first stops whatever is running, then brings the parts up in order: SMB server,
 * announcers, name server, aliases. restart clears the recorded configuration so the next check
 * always restarts, stopRunning tears the parts down in reverse, and the status methods answer from
 * whether the SMB server field is set.
 */
package com.bridelin.storageServer.smb;

import com.starla.netbios.server.NetBIOSNameServer;
import com.starla.smb.mailslot.HostAnnouncer;
import com.starla.smb.server.ClientInfo;
import com.starla.smb.server.ClientInfoFactory;
import com.starla.smb.server.SMBServer;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.util.CleanlyStoppableThread;
import com.bridelin.util.XSSLog;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.util.Vector;

/**
 * This class sets up Bridelin objects to work inside the CIFS server, and starts the server running.
 */
public class SMBBridelinServer
	implements CleanlyStoppableThread
{
	
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/smb/SMBBridelinServer.java#42 $");
  }
  
  private SMBServer m_server;
  private SMBConfiguration m_config;
  private HostAnnouncer[] m_announcers;
  private NetBIOSNameServer m_nameServer;
  private static final int MAX_SHUTDOWN_WAITS = 20;

  /**
   * Assigned during class initialisation and never reassigned, so getInstance can see null only if
   * it is reached while this class's static initialisation is still in progress.
   */
  private static SMBBridelinServer m_singleton = new SMBBridelinServer();
    
  public static SMBBridelinServer getInstance()
  {
    if (m_singleton == null)
      throw new NullPointerException("probable circular dependency");
    return m_singleton;
  }
  
  /**
   * Returns at once when the group has SMB disabled, leaving any existing server as it is. The
   * comparison relies on SMBConfiguration.equals, and an unchanged setup keeps the running server.
   */
  public void startIfNecessary()
  {
    if (!ServerGroup.getCurrentServerGroup().isSMBEnabled())
      return;
    
    SMBConfiguration l_config = new SMBConfiguration();
    if (m_config != null && l_config.equals(m_config))
    {
      if (XSSLog.m_bAdminTrace)
        XSSLog.log(35, "SMBBridelinServer:25", "No change");
      return;
    }
    // The field is set before startRunning so that the announcer loop there reads this same object
    // through m_config.
    m_config = l_config;
    startRunning(l_config);
  }
  
  public void restart()
  {
    // Clearing the stored configuration defeats the equality check in startIfNecessary, so
    // startRunning runs even when nothing has changed.
    m_config = null;
    startIfNecessary();
  }
  
  @Override
  public synchronized void stopRunning()
  {
    // Each part is null-checked on its own, so a start that got only partway through can still be
    // stopped.
    if (m_server == null)
      return;
    
    if (XSSLog.m_bAdminTrace)
      XSSLog.log(35, "SMBBridelinServer:94", "Requesting SMB server shutdown");
    
    if (m_announcers != null)
    {
      for (int i=0; i < m_announcers.length; i++)
      {
        if (m_announcers[i] != null)
        {
          m_announcers[i].shutdownAnnouncer();
          // Slots are nulled as they shut down, so a second stop call skips them.
          m_announcers[i] = null;
        }
      }
    }
    
    if (m_nameServer != null)
    {
      m_nameServer.shutdownServer(true);
      m_nameServer = null;
    }
    
    if (m_server != null)
    {
      m_server.shutdownServer(false);
      // Polls every 100 ms for at most MAX_SHUTDOWN_WAITS rounds, giving the server about 20 × 100
      // ms = 2 seconds to go inactive; an interrupt only cuts one sleep short.
      int l_waits = 0;
      while ( m_server.isActive() && (l_waits++ < MAX_SHUTDOWN_WAITS) )
      {
        try
        {
          Thread.sleep(100);
        }
        catch (InterruptedException l_ie) { /* no interruptions */ }
      }
      if (m_server.isActive())
        XSSLog.log(37, "SMBBridelinServer:106", "Unable to shut down SMB server");
      else
      {
        if (XSSLog.m_bInfo)
          XSSLog.log(36, "SMBBridelinServer:110", "SMB server shut down");
      }
      // Cleared even when the server still reports active, so isRunning, isWorking and hasFinished
      // all flip after this call either way.
      m_server = null;
    }
  }
  
  @Override
  public synchronized boolean isRunning() {
    return (m_server != null);
  }

  @Override
  public synchronized boolean isWorking() {
    return (m_server != null);
  }

  @Override
  public boolean hasFinished() 
  {
    return (m_server == null);
  }

  @Override
  public synchronized void notifyOfWorkPending() 
  { 
    /* Not used */ 
  }
  
  private synchronized void startRunning(SMBConfiguration p_config)
  {
    // stopRunning locks the same instance and Java monitors are reentrant, so the previous server
    // and its announcers are torn down here before the new server is created.
    stopRunning();

    try
    {
      ClientInfoFactory l_factory = SMBBridelinClientInfoFactory.getInstance();
      // The client info factory is installed before the server is created so sessions it builds
      // use the Bridelin client info.
      ClientInfo.setFactory(l_factory);
      m_server = new SMBServer(p_config);

      if (XSSLog.m_bAdminTrace)
        XSSLog.log(35, "SMBBridelinServer:66", "Starting SMB server");
      m_server.startServer();
      
      VirtualServer l_vs[] = VirtualServer.findVirtualServers();
      // Has a slot for every virtual server, but only those with at least one share get an
      // announcer; the other slots stay null, which stopRunning allows for.
      m_announcers = new HostAnnouncer[l_vs.length];
      for(int i=0; i<l_vs.length; i++) 
      {
        // m_config is the same object as p_config here, because startIfNecessary stores it just
        // before calling this method.
        if (m_config.getSMBSharesForHost(l_vs[i]).numberOfShares() > 0)
        {
          m_announcers[i] = new HostAnnouncer();
          m_announcers[i].addHostName( l_vs[i].getNetBIOSName());
          m_announcers[i].setDomain( p_config.getDomainName());
          m_announcers[i].setComment( l_vs[i].getName());
          m_announcers[i].setBindAddress( p_config.getSMBBindAddress());
          m_announcers[i].setBroadcastAddress( p_config.getBroadcastMask());
          m_announcers[i].setServerType( p_config.getServerType());
          m_announcers[i].start();

          if (XSSLog.m_bAdminTrace)
            XSSLog.log(35, "SMBServer:93", "Starting announcer for " + l_vs[i].getNetBIOSName());
        }
      }

      // Start the NetBIOS name server
      m_nameServer = new NetBIOSNameServer(p_config);
      m_nameServer.startServer();

      // Sleep to make sure the NetBIOS name server has started - we cannot add names until it is ready
      try
      {
        Thread.sleep(2000);
      }
      catch (InterruptedException l_ie) { }

      // Add the alias names to the name lookup server
      Vector l_names = p_config.getAliasNames();

      for(int i=0; i<l_names.size(); i++)
      {
        String l_alias = (String)l_names.get(i);
        // Each alias is registered twice, with type characters 0x20 and 0x00, and both carry the
        // SMB bind address when one is configured.
        addName( l_alias, (char) 0x20, p_config.getSMBBindAddress());
        addName( l_alias, (char) 0x00, p_config.getSMBBindAddress());
        
        if (XSSLog.m_bAdminTrace)
          XSSLog.log(35, "SMBBridelinServer:111", "Adding '" + l_alias + "' to the NetBIOS " + "name server");
      }
    }
    catch (BindException l_be)
    {
      // BindException is a subclass of IOException, so it has to be caught ahead of it; it gets a
      // message-only log, while any other I/O failure logs the whole exception.
      XSSLog.log(37, "SMBBridelinServer:138", "Failed to start SMB server, address binding exception: " + l_be.getMessage());
    }
    catch (IOException l_ioe)
    {
      XSSLog.logException(37, "SMBBridelinServer:85", "Failed to start SMB server:", l_ioe);
    }
  }

  /**
   * With no bind address the NetBIOS name is built without an address; otherwise it carries the
   * address in text form. An IOException from registration reaches the catch in startRunning.
   */
  private void addName(String p_alias, char p_type, InetAddress p_addr)
    throws IOException
  {
    // Add a NetBIOS name alias to the NetBIOS name server
    com.starla.netbios.NetBIOSName l_netBIOSName;
    if (p_addr == null)
      l_netBIOSName = new com.starla.netbios.NetBIOSName(p_alias, p_type, false);
    else
      l_netBIOSName = new com.starla.netbios.NetBIOSName(p_alias, p_type, false, p_addr.getHostAddress());
    m_nameServer.AddName(l_netBIOSName);
  }

  // Disallow instantiation
  private SMBBridelinServer() {}
}
