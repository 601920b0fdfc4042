/*
 * Declares a single callback method that receives a string tag.
 */
package com.cyteto.excomm.worker;

public interface CronCallback {

  public void call( String tag );

}
