/*
 * Replacement of the Projectile REST client (de.projectile), written for this project from its
 * callers; it talks JSON over HTTP to the server named by RestConfig.
 */
package de.projectile.restclient

/**
 * A request the server answered with an error status.
 */
class RestClientException extends RuntimeException {

    final int statusCode

    RestClientException( int statusCode, String message ) {
        super( statusCode + " " + message )
        this.statusCode = statusCode
    }
}
