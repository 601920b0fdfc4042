/*
 * Holds the base URL, application key and encoding for Projectile REST access plus an
 * email-address caching period, and renders them as JSON with the key masked.
 */
package com.cyteto.excomm.config

import groovy.json.JsonOutput

// ############################################################################
@SuppressWarnings( "GrUnnecessaryPublicModifier" )
@groovy.transform.CompileStatic
public class ProjectileRestConfig {

  String baseUrl
  String applicationKey
  String encoding

  /**
   * Defaults to 60000 milliseconds, one minute.
   */
  long emailAddressCachingMillis = 60000




  @Override
  public String toString() {

    // mask the application key while rendering as JSON
    String a = applicationKey
    this.applicationKey = "**************"

    String s = JsonOutput.prettyPrint( JsonOutput.toJson( this ) )

    this.applicationKey = a

    return s

  }

}
