/*
 * Common part of the server stand-ins, written for this project: an HTTP server on localhost that
 * hands each request to the subclass and checks Basic logins against the users of its data file.
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer

import java.time.LocalDate
import java.time.ZoneId

abstract class StandInServer {

    final HttpServer server
    /** Passwords by login name. */
    Map<String, String> users = [:]

    StandInServer( int port, String context ) {
        server = HttpServer.create( new InetSocketAddress( "localhost", port ), 0 )
        server.createContext( context, { HttpExchange exchange ->
            try {
                handle( exchange )
            }
            catch ( Exception ex ) {
                ex.printStackTrace()
                send( exchange, 500, "text/plain; charset=UTF-8", ex.toString().getBytes( "UTF-8" ) )
            }
        } as HttpHandler )
    }

    protected abstract void handle( HttpExchange exchange )

    void start() {
        server.start()
    }

    void stop() {
        server.stop( 0 )
    }

    int getPort() {
        return server.address.port
    }

    /** Data files give times relative to today: hour hours after midnight, day days from today. */
    protected static long fromToday( Object day, Object hour ) {
        return LocalDate.now().plusDays( day as long ).atStartOfDay( ZoneId.systemDefault() ).toInstant().toEpochMilli() +
                ( hour as long ) * 3600000L
    }

    protected boolean authorized( String header ) {
        if ( header == null || !header.startsWith( "Basic " ) ) {
            return false
        }
        String[] login = new String( header.substring( 6 ).decodeBase64(), "UTF-8" ).split( ":", 2 )
        return login.length == 2 && users[ login[ 0 ] ] != null && users[ login[ 0 ] ] == login[ 1 ]
    }

    protected static void send( HttpExchange exchange, int status, String contentType, byte[] bytes ) {
        exchange.responseHeaders.set( "Content-Type", contentType )
        exchange.sendResponseHeaders( status, bytes.length == 0 ? -1 : bytes.length )
        if ( bytes.length > 0 ) {
            exchange.responseBody.write( bytes )
        }
        exchange.close()
    }
}
