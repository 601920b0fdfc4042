/*
 * Holds the credentials, import and export lists and sync field settings for one Projectile
 * connection, and combines them with a shared Config into a RestConfig for the REST client;
 * toString renders these settings as pretty-printed JSON with the password masked.
 */
package com.cyteto.excomm.config

import de.projectile.restclient.RestConfig

import groovy.json.JsonOutput

// ############################################################################
@SuppressWarnings( "GrUnnecessaryPublicModifier" )
@groovy.transform.CompileStatic
public class ProjectileConfig {

  String clientId
  String user
  String password
  List<String> allowImport
  List<String> allowExport
  List<SyncFieldConfig> syncFields




  @Override
  public String toString() {

    // mask the password while rendering as JSON
    String p = password
    // JsonOutput serializes the object's properties, so the mask goes into the field itself and
    // the real password is put back right after rendering.
    this.password = "**********"

    String safe = JsonOutput.prettyPrint( JsonOutput.toJson( this ) )

    this.password = p

    return safe

  }




  RestConfig createRestConfig( Config config ) {

    URL url = new URL( config.getLocalUrl() )
    final boolean ssl = ( url.getProtocol() == "https" )
    final String host = url.getHost()
    final int port = url.getPort()
    String baseUri =  url.getPath()
    baseUri += ( baseUri.endsWith( "/" ) ? "" : "/" ) + "remote/api"
    final String encoding = config.getProjectileRest().getEncoding()

    RestConfig restConfig = new RestConfig()
    restConfig.setSsl( ssl )
    restConfig.setHost( host )
    restConfig.setPort( port )
    restConfig.setBaseUri( baseUri )
    restConfig.setFormat( "json" )
    restConfig.setClientId( clientId )
    restConfig.setLogin( user )
    restConfig.setPassword( password )
    restConfig.setEncoding( encoding )

    return restConfig

  }

}
