/*
 * Holds a target URI and optional basic-auth credentials, and checks reachability by sending a
 * HEAD request through a lazily created RESTClient that is kept and reused on later calls.
 */
package com.cyteto.excomm.rest

import groovy.transform.CompileStatic
import groovyx.net.http.RESTClient
import org.apache.http.client.ClientProtocolException

@CompileStatic
class RestEndPoint {

    URI uri
    String user
    String password

    private RESTClient client

    void testConnection() throws URISyntaxException, ClientProtocolException, IOException {
        testConnection( null )
    }

    void testConnection( Map headers ) throws URISyntaxException, ClientProtocolException, IOException {

        client = getClient()

        if ( user!=null ) {
            // The credentials are bound to the URI's host and port; a URI without an explicit port
            // reports -1.
            client.auth.basic(
                uri.host,
                uri.port,
                user,
                password
            )
        }

        if ( headers!=null ) {
            headers.entrySet().each {
                getClient().headers.put( it.key, it.value )
            }
        }

        // Success is signalled only by the absence of an exception; the response itself is
        // discarded.
        client.head( 'uri': uri.toString() )

    }


    /** Releases the client's connections; a later test builds a new client. */
    void shutdown() {
        client?.shutdown()
        client = null
    }


    private RESTClient getClient() {
        if ( client==null ) client = new RESTClient()
        client
    }
}
