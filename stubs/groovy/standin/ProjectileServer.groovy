/*
 * Stand-in for the Projectile server, written for this project. It serves the start page and the
 * JSON REST API that the Projectile client stand-in calls, and keeps its records in memory. The
 * data file gives the users, field metadata, employees and calendar entries it starts with.
 *
 * Run: java -cp <classpath> standin.ProjectileServer <port> <dataFile>
 */
package standin

import com.cyteto.resthelper.Resthelper
import com.sun.net.httpserver.HttpExchange
import groovy.json.JsonOutput
import groovy.json.JsonSlurper

class ProjectileServer extends StandInServer {

    static final String API = "/projectile/remote/api/json/"

    final File dataFile
    Map<String, Map> fieldMeta
    List<String> clients
    /** Records by entity name, then by id. */
    final Map<String, Map<String, Map>> store = [:]
    private long lastModified
    private int nextId = 1

    ProjectileServer( int port, File dataFile ) {
        super( port, "/projectile/" )
        this.dataFile = dataFile
        Map data = reload()
        [ "employees", "calendarentries", "syncinfos" ].each { String entity ->
            store[ entity ] = new LinkedHashMap<String, Map>()
            ( data[ entity ] ?: [] ).each { Map record -> put( entity, seed( new LinkedHashMap( record ) ) ) }
        }
    }

    static void main( String[] args ) {
        ProjectileServer projectile = new ProjectileServer( args[ 0 ] as int, new File( args[ 1 ] ) )
        projectile.start()
        println "Projectile stand-in listening on port " + projectile.port
    }

    /** Reads users, clients and field metadata again; returns the whole data file. */
    Map reload() {
        Map data = (Map) new JsonSlurper().parse( dataFile, "UTF-8" )
        users = data.users ?: [:]
        clients = data.clients ?: []
        fieldMeta = data.fieldMeta ?: [:]
        return data
    }

    /** Entries in the data file give their times relative to today: day, hour and hours. */
    private static Map seed( Map record ) {
        if ( record.containsKey( "day" ) ) {
            long start = fromToday( record.remove( "day" ), record.remove( "hour" ) )
            record.start = start
            record.end = start + ( record.remove( "hours" ) as long ) * 3600000L
        }
        return record
    }

    private void put( String entity, Map record ) {
        if ( record.id == null ) {
            record.id = entity.substring( 0, 1 ).toUpperCase() + "N" + nextId++
        }
        lastModified = Math.max( System.currentTimeMillis(), lastModified + 1 )
        record.lastModified = lastModified
        record.timestamp = lastModified
        store[ entity ][ record.id as String ] = record
    }

    @Override
    protected void handle( HttpExchange exchange ) {
        String path = exchange.requestURI.path
        String method = exchange.requestMethod
        if ( path == "/projectile/start" ) {
            answer( exchange, 200, method == "HEAD" ? null : "<html><body>Projectile</body></html>" )
            return
        }
        if ( !path.startsWith( API ) ) {
            answer( exchange, 404, null )
            return
        }
        if ( exchange.requestHeaders.getFirst( Resthelper.HTTP_HEADER_RELOAD ) == "true" ) {
            reload()
        }
        if ( !authorized( exchange.requestHeaders.getFirst( "Authorization" ) ) ) {
            exchange.responseHeaders.set( "WWW-Authenticate", 'Basic realm="Projectile"' )
            answer( exchange, 401, [ message: "login failed" ] )
            return
        }
        List<String> parts = path.substring( API.length() ).split( "/" ).collect { URLDecoder.decode( it, "UTF-8" ) }
        String entity = parts.size() > 1 ? parts[ 1 ] : null
        if ( !clients.contains( parts[ 0 ] ) || ( entity != "meta" && !store.containsKey( entity ) ) ) {
            answer( exchange, 404, null )
            return
        }
        if ( method == "HEAD" ) {
            answer( exchange, 200, null )
            return
        }
        if ( entity == "meta" ) {
            // meta/{type}/{field} or meta/{type}/{id}/{field}
            Map meta = (Map) fieldMeta[ parts[ 2 ] ]?.get( parts.last() )
            boolean known = parts.size() == 4 || store[ parts[ 2 ] ]?.containsKey( parts[ 3 ] )
            answer( exchange, meta != null && known ? 200 : 404, meta != null && known ? meta : null )
            return
        }
        Map<String, Map> records = store[ entity ]
        String id = parts.size() > 2 ? parts[ 2 ] : null
        Object body = exchange.requestBody.getText( "UTF-8" ).with { it ? new JsonSlurper().parseText( it ) : null }
        if ( method == "GET" && id == null ) {
            answer( exchange, 200, find( entity, query( exchange.requestURI.rawQuery ) ) )
        }
        else if ( method == "POST" && id == null ) {
            Map record = new LinkedHashMap( (Map) body )
            record.remove( "id" )
            put( entity, record )
            answer( exchange, 200, [ id: record.id ] )
        }
        else if ( id == null || !records.containsKey( id ) ) {
            answer( exchange, 404, null )
        }
        else if ( method == "GET" ) {
            answer( exchange, 200, records[ id ] )
        }
        else if ( method == "PUT" ) {
            Map record = records[ id ]
            record.putAll( (Map) body )
            record.id = id
            put( entity, record )
            answer( exchange, 200, record )
        }
        else if ( method == "DELETE" ) {
            records.remove( id )
            answer( exchange, 200, null )
        }
        else {
            answer( exchange, 405, null )
        }
    }

    private static Map<String, String> query( String rawQuery ) {
        Map<String, String> query = [:]
        rawQuery?.split( "&" )?.each { String pair ->
            String[] keyValue = pair.split( "=", 2 )
            query[ URLDecoder.decode( keyValue[ 0 ], "UTF-8" ) ] = keyValue.length > 1 ? URLDecoder.decode( keyValue[ 1 ], "UTF-8" ) : ""
        }
        return query
    }

    /**
     * Equal values for plain keys; not.x excludes a comma-separated list; limit caps the count.
     * For calendar entries, employees picks an employee and from/to the entries that overlap.
     */
    private List<Map> find( String entity, Map<String, String> query ) {
        List<Map> found = store[ entity ].values().findAll { Map record ->
            query.every { String key, String value ->
                if ( key == "limit" ) return true
                if ( key.startsWith( "not." ) ) return !value.split( "," ).contains( record[ key.substring( 4 ) ] as String )
                if ( entity == "calendarentries" ) {
                    if ( key == "employees" ) return ( record.employees ?: [] ).contains( value )
                    if ( key == "from" ) return ( record.end as long ) > ( value as long )
                    if ( key == "to" ) return ( record.start as long ) < ( value as long )
                }
                return ( record[ key ] as String ) == value
            }
        }
        return query.limit ? found.take( query.limit as int ) : found
    }

    private static void answer( HttpExchange exchange, int status, Object body ) {
        byte[] bytes = body == null ? new byte[ 0 ] :
                ( body instanceof String ? body : JsonOutput.toJson( body ) ).toString().getBytes( "UTF-8" )
        send( exchange, status, body instanceof String ? "text/html; charset=UTF-8" : "application/json; charset=UTF-8", bytes )
    }
}
