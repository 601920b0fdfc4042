/*
 * Answer from Backend.findResolution; SyncEngine treats anything but LOG, WEST or EAST as an
 * ignored conflict.
 */
package com.cyteto.syncengine;

public enum ConflictResolution {

  NONE, IGNORE, LOG, WEST, EAST
  
}
