/*
 * Task kinds; isSingleItemTask is true only for the two Item-suffixed constants.
 */
package com.cyteto.excomm.worker;

public enum TaskType {

  SyncProjectile, SyncExchange, SyncProjectileItem, SyncExchangeItem;
  
  public boolean isSingleItemTask() {
    return this == SyncExchangeItem || this == SyncProjectileItem;
  }
  
}
