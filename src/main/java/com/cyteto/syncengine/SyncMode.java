/*
 * Sync directions: SYNC allows both, and each IMPORT mode allows only its named side.
 */
package com.cyteto.syncengine;

public enum SyncMode {

  IMPORT_INTO_EAST, IMPORT_INTO_WEST, SYNC;
  
  
  public boolean intoWest() {
    return this == IMPORT_INTO_WEST || this == SYNC;
  }
  
  
  public boolean intoEast() {
    return this == IMPORT_INTO_EAST || this == SYNC;
  }
  
}
