/*
 * Links a west item to an east item and keeps a checksum for each side. It can be built from raw
 * values, from two live items, or from a stored SyncInfo record. Only the SyncInfo path fills in
 * the id. Other paths leave it null until setId is called.
 */
package com.cyteto.syncengine

import de.projectile.api.sync.SyncInfo

import java.util.List

class GMapping implements Mapping {

    String id
    String westId
    String eastId
    String checksumWest
    String checksumEast

    GMapping(
        String westId,
        String eastId,
        long timestampWest,
        long timestampEast,
        String checksumWest,
        String checksumEast
    ) {
        this.westId = westId
        this.eastId = eastId
        this.checksumWest = checksumWest
        this.checksumEast = checksumEast
    }

    GMapping(
        WestItem westItem,
        EastItem eastItem,
        List<String> fields
    ) {

        // Both checksums are computed over the same field list, so the west and east values cover
        // the same fields.
        this(
            westItem.getId(), eastItem.getId(),
            westItem.getTimestamp(), eastItem.getTimestamp(),
            westItem.getChecksum( fields ), eastItem.getChecksum( fields )
        )

    }

    /**
     * The internal entity becomes west and the external entity becomes east.
     */
    GMapping( SyncInfo syncInfo ) {

        this(
            syncInfo.getInternalEntityId(),
            syncInfo.getExternalEntityId(),
            syncInfo.getInternalEntityTimestamp(),
            syncInfo.getExternalEntityTimestamp(),
            syncInfo.getInternalEntityChecksum(),
            syncInfo.getExternalEntityChecksum()
        )
        this.id = syncInfo.getId()

    }

}
