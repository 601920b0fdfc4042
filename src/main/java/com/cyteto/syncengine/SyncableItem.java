package com.cyteto.syncengine;

import java.util.List;

/**
 * Syncable item. Is extended by WestItem and EastItem.
 */
public interface SyncableItem {
  
  
  public String getId();
	public long getTimestamp();
	/**
	 * Compared only with the same side's stored value, so sides need not compute alike.
	 */
	public String getChecksum( List< String > syncFields );
	public String getInternalType();
  
  
}
