/*
 * Checked exception without message or cause, thrown by createEastFromWest.
 */
package com.cyteto.syncengine;

public class ValidityException extends Exception {

  
  private static final long serialVersionUID = 3047759695734293581L;


  public ValidityException() {
    super();
  }
  
}
