/*
 * Checked wrapper for failures while loading items or mappings.
 */
package com.cyteto.syncengine;

public class LoadException extends SystemException {

  
  private static final long serialVersionUID = -2561506231921114020L;


  public LoadException( Exception ex ) {
    super( ex );
  }
  
  
}
