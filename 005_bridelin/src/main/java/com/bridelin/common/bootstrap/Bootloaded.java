package com.bridelin.common.bootstrap;

/**
 * An object that must finish its setup once the system has booted; it registers with the
 * BootloadManager and is notified once.
 */
public interface Bootloaded
{
  /**
   * Called once after boot; setup that needs the booted system belongs here.
   */
  public void notifySystemIsBooted();
}
