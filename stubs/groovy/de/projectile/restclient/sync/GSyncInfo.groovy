/*
 * Replacement of the Projectile REST client (de.projectile), written for this project from its
 * callers; it talks JSON over HTTP to the server named by RestConfig.
 */
package de.projectile.restclient.sync

import de.projectile.api.sync.SyncInfo

class GSyncInfo implements SyncInfo {

    String id
    String interfaceClass
    String interfaceInstance
    String internalEntityClass
    String externalEntityClass
    String messageClass
    String messageText
    String replyCode
    String internalEntityId
    String externalEntityId
    String internalEntityChecksum
    String externalEntityChecksum
    long internalEntityTimestamp
    long externalEntityTimestamp
    long lastModified

    private final Set<String> changedFields = new LinkedHashSet<>()

    /**
     * Marks a field as changed, so that the next update sends only the marked fields.
     */
    void trackFieldChange( String field ) {
        changedFields.add( field )
    }

    Set<String> changedFields() {
        return changedFields
    }
}
