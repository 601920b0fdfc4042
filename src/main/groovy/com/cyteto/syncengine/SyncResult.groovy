/*
 * Outcome of one sync action, optionally carrying the affected mapping or a message. Each
 * constructor sets at most one of the two.
 */
package com.cyteto.syncengine

class SyncResult {

    SyncAction action
    Mapping    mapping
    String     message

    SyncResult( SyncAction action ) {
        this.action = action
    }

    SyncResult( SyncAction action, Mapping mapping ) {
        this.action = action
        this.mapping = mapping
    }

    SyncResult( SyncAction action, String message ) {
        this.action = action
        this.message = message
    }

    @Override
    public String toString() {
        // A null message prints as empty text after the action.
        return "${action} ${message == null ? "" : message}"
    }

}
