/*
 * Replacement of the Projectile REST client (de.projectile), written for this project from its
 * callers; it talks JSON over HTTP to the server named by RestConfig.
 */
package de.projectile.restclient.sync

import de.projectile.api.sync.SyncInfo
import de.projectile.restclient.EntityManager
import de.projectile.restclient.RestConfig

class SyncInfoManager extends EntityManager<SyncInfo> {

    /** Added to every query, so that a manager sees only its own records. */
    Map defaultQuery = [:]
    /** Filled into every new record where it has no value. */
    Map defaultValues = [:]
    int maxEntryCount = 1000

    SyncInfoManager( RestConfig restConfig ) {
        super( restConfig, "syncinfos", GSyncInfo )
    }

    /**
     * Records whose fields equal the given values; a key excludeX with a list asks for records
     * whose field x is none of the list's values.
     */
    List<SyncInfo> findLike( Map filter ) {
        Map query = new LinkedHashMap( defaultQuery )
        filter.each { String key, value ->
            if ( key.startsWith( "exclude" ) && key.length() > 7 ) {
                query[ "not." + key.substring( 7, 8 ).toLowerCase() + key.substring( 8 ) ] =
                        ( value instanceof Collection ? value : [ value ] ).join( "," )
            }
            else {
                query[ key ] = value
            }
        }
        query.limit = maxEntryCount
        return find( query )
    }

    List<SyncInfo> findMappingForInternalId( String id ) {
        return findLike( messageClass: "MAPPING", internalEntityId: id )
    }

    List<SyncInfo> findMappingForExternalId( String id ) {
        return findLike( messageClass: "MAPPING", externalEntityId: id )
    }

    List<SyncInfo> findConflictsForInternalId( String id ) {
        return findLike( messageClass: "CONFLICT", internalEntityId: id )
    }

    @Override
    String insert( SyncInfo item ) {
        defaultValues.each { key, value ->
            if ( item[ key ] == null ) item[ key ] = value
        }
        return super.insert( item )
    }

    @Override
    void update( SyncInfo item ) {
        super.update( item )
        if ( item instanceof GSyncInfo ) ( (GSyncInfo) item ).changedFields().clear()
    }

    @Override
    protected Map toJson( SyncInfo item ) {
        Map json = super.toJson( item )
        if ( item instanceof GSyncInfo && !( (GSyncInfo) item ).changedFields().isEmpty() ) {
            return json.subMap( ( (GSyncInfo) item ).changedFields() + "id" )
        }
        return json
    }
}
