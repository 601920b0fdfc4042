/*
 * Marks items on the west side; adds nothing to SyncableItem.
 */
package com.cyteto.syncengine;

public interface WestItem extends SyncableItem {
  
  
}
