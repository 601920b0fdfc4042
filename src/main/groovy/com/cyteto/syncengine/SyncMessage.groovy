/*
 * Read access to a message about a west/east pair, plus a settable storage id.
 */
package com.cyteto.syncengine

interface SyncMessage {

    public String getId()

    public void setId( String id )

    public String getWestId()

    public String getEastId()

    public MessageType getType()

    public String getMessage()

}
