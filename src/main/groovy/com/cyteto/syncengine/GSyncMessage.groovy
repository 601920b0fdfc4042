/*
 * Records a message about a west/east item pair. It can be built from plain ids, from items where
 * either side may be null, or from a stored SyncInfo record. Only the SyncInfo path sets the id,
 * and there the message class text is turned into a MessageType.
 */
package com.cyteto.syncengine

import de.projectile.api.sync.SyncInfo

class GSyncMessage implements SyncMessage {

    String id
    String westId
    String eastId
    MessageType type
    String message

    GSyncMessage(
        String westId,
        String eastId,
        MessageType type,
        String message
    ) {
        this.westId = westId
        this.eastId = eastId
        this.type = type
        this.message = message
    }

    GSyncMessage(
        WestItem westItem,
        EastItem eastItem,
        MessageType type,
        String message
    ) {
        this(
            westItem != null ? westItem.getId() : null,
            eastItem != null ? eastItem.getId() : null,
            type,
            message
        )
    }

    GSyncMessage( SyncInfo syncInfo ) {

        this(
            syncInfo.getInternalEntityId(),
            syncInfo.getExternalEntityId(),
            messageType( syncInfo.getMessageClass() ),
            syncInfo.getMessageText()
        )
        this.id = syncInfo.getId()

    }

    /**
     * Returns null instead of throwing when the name is null or matches no constant, so the
     * message then has a null type.
     */
    private static MessageType messageType( String name ) {
        try {
            return MessageType.valueOf( name )
        } catch( Exception ex ) {
            return null
        }
    }

}
