/*
 * Probes a REST service with a HEAD request through RestEndPoint and records the outcome on the
 * given ModuleStatus. The String overload parses the URL and hands off to the URI overload. That
 * overload builds a fresh endpoint, runs its connection test and maps the result to a
 * ProjectileStatus. HTTP codes 401, 403 and 404 get their own statuses, and other codes and
 * non-I/O failures become UNKNOWN_ERROR. Any other I/O failure becomes NO_CONNECTION, and every
 * failure appends a message ending with the URI.
 */
package com.cyteto.excomm.rest

import com.cyteto.excomm.status.ModuleStatus
import com.cyteto.excomm.status.ProjectileStatus
import groovy.transform.CompileStatic
import groovyx.net.http.HttpResponseException

/**
 * REST connection tests.
 */
@CompileStatic
class ConnectionTest {

    /**
     * Central one stop procedure that tests a RESTfull service.
     * @param url URL of the service
     * @param user HTTP basic auth user, or null to skip authentication
     * @param password HTTP basic auth password, optional
     * @param headers additional headers needed by the service. Can be null
     */
    static void test( ModuleStatus status, String url, String user, String password, Map headers ) {
        // URI.create rejects a malformed URL with IllegalArgumentException here, before any try
        // block, so that case reaches the caller instead of being recorded in status.
        test( status, URI.create( url ), user, password, headers )
    }

    /**
     * Central one stop procedure that tests a RESTfull service.
     * @param uri URI of the service
     * @param user HTTP basic auth user, or null to skip authentication
     * @param password HTTP basic auth password, optional
     * @param headers additional headers needed by the service. Can be null
     */
    static void test( ModuleStatus status, URI uri, String user, String password, Map headers ) {

        // A new endpoint on each call means no client, credentials or headers carry over from an
        // earlier test.
        RestEndPoint point = new RestEndPoint(
            uri: uri,
            user: user,
            password: password
        )

        try {
            point.testConnection( headers )
            status.projectile = ProjectileStatus.OK
        }
        catch ( HttpResponseException ex ) {
            // Example: a 403 response sets NO_ACCESS and adds the message "403 <exception message>
            // <uri>".
            int httpStatus = ex.statusCode
            if ( httpStatus == 401 ) {
                status.projectile = ProjectileStatus.UNAUTHORIZED
                status.messages.add( httpStatus + ' ' + ex.message + ' ' + uri )
            }
            else if ( httpStatus == 403 ) {
                status.projectile = ProjectileStatus.NO_ACCESS
                status.messages.add( httpStatus + ' ' + ex.message + ' ' + uri )
            }
            else if ( httpStatus == 404 ) {
                status.projectile = ProjectileStatus.NOT_FOUND
                status.messages.add( httpStatus + ' ' + ex.message + ' ' + uri )
            }
            else {
                status.projectile = ProjectileStatus.UNKNOWN_ERROR
                status.messages.add( httpStatus + ' ' + ex.message + ' ' + uri )
            }
        }
        catch ( IOException ex ) {
            // HttpResponseException is handled above, so this branch covers other I/O failures,
            // such as an unreachable host.
            status.projectile = ProjectileStatus.NO_CONNECTION
            status.messages.add( ex.message + ' ' + uri )
        }
        catch ( Exception ex ) {
            // Any remaining exception, such as a runtime error from the client, is recorded as
            // UNKNOWN_ERROR instead of propagating.
            status.projectile = ProjectileStatus.UNKNOWN_ERROR
            status.messages.add( ex.message + ' ' + uri )
        }
        finally {
            point.shutdown()
        }

    }
}
