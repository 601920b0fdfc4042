/*
 * Replacement of the Projectile REST client (de.projectile), written for this project from its
 * callers; it talks JSON over HTTP to the server named by RestConfig.
 */
package de.projectile.restclient.meta

import de.projectile.api.meta.MetaData
import de.projectile.restclient.EntityManager
import de.projectile.restclient.RestConfig

class MetaDataManager extends EntityManager<MetaData> {

    MetaDataManager( RestConfig restConfig ) {
        super( restConfig, "meta", MetaData )
    }

    /** The field as every entity of the type has it. */
    MetaData getEntityTypeFieldMeta( String entityType, String field ) {
        return read( entity + "/" + entityType + "/" + field )
    }

    /** The field as this login sees it on one entity. */
    MetaData getEntityFieldMeta( String entityType, String id, String field ) {
        return read( entity + "/" + entityType + "/" + id + "/" + field )
    }
}
