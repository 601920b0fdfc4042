/*
 * Replacement of the Projectile REST client (de.projectile), written for this project from its
 * callers; it talks JSON over HTTP to the server named by RestConfig.
 */
package de.projectile.api.sync

/**
 * A sync record: a mapping, a conflict or a message between an internal and an external entity.
 */
interface SyncInfo {

    String getId()
    void setId( String id )

    String getMessageClass()
    void setMessageClass( String messageClass )

    String getMessageText()
    void setMessageText( String messageText )

    String getReplyCode()
    void setReplyCode( String replyCode )

    String getInternalEntityId()
    void setInternalEntityId( String internalEntityId )

    String getExternalEntityId()
    void setExternalEntityId( String externalEntityId )

    String getInternalEntityChecksum()
    void setInternalEntityChecksum( String internalEntityChecksum )

    String getExternalEntityChecksum()
    void setExternalEntityChecksum( String externalEntityChecksum )

    long getInternalEntityTimestamp()

    long getExternalEntityTimestamp()

    long getLastModified()
}
