/*
 * Checked wrapper for failures while a backend writes items or mappings.
 */
package com.cyteto.syncengine;

public class StoreException extends SystemException {

  
  private static final long serialVersionUID = -545080870730106184L;


  public StoreException( Exception ex ) {
    super( ex );
  }
  
  
}
