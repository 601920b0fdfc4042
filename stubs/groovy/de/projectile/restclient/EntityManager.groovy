/*
 * Replacement of the Projectile REST client (de.projectile), written for this project from its
 * callers; it talks JSON over HTTP to the server named by RestConfig.
 */
package de.projectile.restclient

/**
 * Reads and writes the entities of one kind; dates travel as milliseconds.
 */
class EntityManager<T> {

    protected final RestConfig restConfig
    protected final String entity
    protected final Class<? extends T> type

    EntityManager( RestConfig restConfig, String entity, Class<? extends T> type ) {
        this.restConfig = restConfig
        this.entity = entity
        this.type = type
    }

    T get( String id ) {
        return read( itemPath( id ) )
    }

    List<T> findAll() {
        return find( [:] )
    }

    List<T> find( Map query ) {
        Object json = restConfig.request( "GET", entity, query, null )
        return json == null ? [] : ( (List) json ).collect { fromJson( (Map) it ) }
    }

    /**
     * Returns the id the server gave the new entity.
     */
    String insert( T item ) {
        Map json = (Map) restConfig.request( "POST", entity, null, toJson( item ) )
        return json.id
    }

    void update( T item ) {
        restConfig.request( "PUT", itemPath( item.id as String ), null, toJson( item ) )
    }

    void delete( String id ) {
        restConfig.request( "DELETE", itemPath( id ), null, null )
    }

    protected String itemPath( String id ) {
        return entity + "/" + URLEncoder.encode( id, "UTF-8" )
    }

    /** The entity at the path below the API root, or null when there is none. */
    protected T read( String path ) {
        Object json = restConfig.request( "GET", path, null, null )
        return json == null ? null : fromJson( (Map) json )
    }

    protected T fromJson( Map json ) {
        T item = type.newInstance()
        json.each { String key, value ->
            MetaProperty property = item.metaClass.getMetaProperty( key )
            if ( property != null && !( property instanceof MetaBeanProperty && property.setter == null ) ) {
                if ( value != null && Date.isAssignableFrom( property.type ) ) {
                    value = new Date( value as long )
                }
                property.setProperty( item, value )
            }
        }
        return item
    }

    protected Map toJson( T item ) {
        Map json = [:]
        item.properties.each { key, value ->
            if ( key != "class" ) {
                json[ key ] = value instanceof Date ? value.time : value
            }
        }
        return json
    }
}
