/*
 * Marks items on the east side; adds nothing to SyncableItem.
 */
package com.cyteto.syncengine;

public interface EastItem extends SyncableItem {

  
}
