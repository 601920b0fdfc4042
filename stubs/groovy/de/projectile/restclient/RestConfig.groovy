/*
 * Replacement of the Projectile REST client (de.projectile), written for this project from its
 * callers; it talks JSON over HTTP to the server named by RestConfig.
 */
package de.projectile.restclient

import groovy.json.JsonOutput
import groovy.json.JsonSlurper

/**
 * Where the server is and who logs in; request sends one call to
 * {baseUri}/{format}/{clientId}/{path} with Basic auth.
 */
class RestConfig {

    boolean ssl
    String host
    int port
    String baseUri
    String format
    String clientId
    String login
    String password
    String encoding

    /**
     * Sends body as JSON and returns the parsed JSON answer, or null for 404 and an empty answer.
     */
    Object request( String method, String path, Map query, Object body ) {
        String charset = encoding ?: "UTF-8"
        StringBuilder url = new StringBuilder( ssl ? "https://" : "http://" ).append( host )
        if ( port > 0 ) url.append( ":" ).append( port )
        url.append( baseUri.endsWith( "/" ) ? baseUri : baseUri + "/" )
        url.append( format ).append( "/" ).append( clientId ).append( "/" ).append( path )
        if ( query ) {
            url.append( "?" ).append( query.collect { k, v ->
                URLEncoder.encode( k as String, charset ) + "=" + URLEncoder.encode( v as String, charset )
            }.join( "&" ) )
        }
        HttpURLConnection connection = (HttpURLConnection) new URL( url.toString() ).openConnection()
        connection.requestMethod = method
        connection.setRequestProperty( "Accept", "application/json" )
        connection.setRequestProperty( "Authorization", "Basic " +
                "${login}:${password}".toString().getBytes( charset ).encodeBase64().toString() )
        if ( body != null ) {
            connection.doOutput = true
            connection.setRequestProperty( "Content-Type", "application/json; charset=" + charset )
            connection.outputStream.withStream { it.write( JsonOutput.toJson( body ).getBytes( charset ) ) }
        }
        int status = connection.responseCode
        if ( status == 404 ) {
            return null
        }
        if ( status >= 400 ) {
            String message = connection.errorStream?.getText( charset ) ?: connection.responseMessage
            throw new RestClientException( status, message )
        }
        String text = connection.inputStream.getText( charset )
        return text.trim() ? new JsonSlurper().parseText( text ) : null
    }
}
