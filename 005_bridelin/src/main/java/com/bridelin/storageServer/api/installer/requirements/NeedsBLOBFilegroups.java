/*
 * Exposes two observable strings, the BLOB filegroup and the BLOB index filegroup.
 */
package com.bridelin.storageServer.api.installer.requirements;

import com.bridelin.common.api.ObservableString;

public interface
  NeedsBLOBFilegroups
{
  ObservableString
    getBLOBFilegroup();
  ObservableString
    getBLOBIndexFilegroup();
}
