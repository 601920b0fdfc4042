/*
 * Severity of a SyncMessage; SyncEngine uses ERROR when creating a west item fails.
 */
package com.cyteto.syncengine;

public enum MessageType {

  ERROR, WARNING, INFO
  
}
