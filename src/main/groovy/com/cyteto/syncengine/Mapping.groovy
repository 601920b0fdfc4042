/*
 * Read access to a west/east id pair and their checksums, plus a settable storage id.
 */
package com.cyteto.syncengine

interface Mapping {

    public String getId()
    public void setId( String id )

    public String getWestId()

    public String getEastId()

    public String getChecksumWest()

    public String getChecksumEast()

}
