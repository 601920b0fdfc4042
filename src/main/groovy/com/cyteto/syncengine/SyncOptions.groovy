/*
 * Options for one sync run: SYNC mode by default, with deletion allowed.
 */
package com.cyteto.syncengine

class SyncOptions {

    SyncMode syncMode = SyncMode.SYNC

    /**
     * True if deleting of entities is to be prohibited
     */
    boolean noDeleting = false

}
