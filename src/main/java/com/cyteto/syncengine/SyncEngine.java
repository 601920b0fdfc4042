/*
 * Reconciles one item at a time between two stores, west and east, through a stored mapping that
 * pairs their ids and keeps each side's checksum from the last sync. syncWest and syncEast look up
 * the mapping for the given item. Without one, they create the counterpart and a mapping. With
 * one, they load the counterpart and either delete the given item when the counterpart is gone or
 * pass both to sync, which compares the current checksums with the mapping's. Each write is gated
 * by the SyncMode in options and by the backend's own allow checks.
 */
package com.cyteto.syncengine;

import com.cyteto.v20.J;

import java.util.List;

public class SyncEngine {

  
  private Backend backend;
  
  private SyncOptions options;
  

  public SyncEngine( Backend backend, SyncOptions options ) {
    this.backend = backend;
    this.options = options;
  }
  
  
  /**
   * Synchronizes given west item with east.
   */
  public SyncResult syncWest( WestItem westItem ) throws LoadException, StoreException, ValidityException {
    Mapping mapping = backend.getMappingForWestId( westItem.getId() );
    if ( mapping == null ) {
      if ( allowToEast( westItem, null ) ) {
        // The fields come from the west item's internal type and define what both checksums in the
        // new mapping cover.
        List< String > syncFields = backend.getSyncFields( westItem.getInternalType() );
        EastItem eastItem = backend.createEastFromWest( westItem );
        // The mapping takes the east timestamp and checksum from this reloaded copy, not from the
        // object that createEastFromWest returned.
        EastItem loaded = backend.loadEast( eastItem.getId() );
        mapping = new GMapping(
            westItem.getId(), eastItem.getId(),
            westItem.getTimestamp(), loaded.getTimestamp(),
            westItem.getChecksum( syncFields ), loaded.getChecksum( syncFields ) );
        mapping = backend.createMapping( mapping );
        return new SyncResult( SyncAction.CREATED_EAST, mapping );
      } else {
        return new SyncResult( SyncAction.IGNORED, westItem.getId() );
      }
    } else {
      // A mapping exists, so a null load here means the east item was removed since the last sync.
      EastItem eastItem = backend.loadEast( mapping.getEastId() );
      if ( eastItem == null ) {
        // Deleting the west item is a write into west, so west permission is required, with
        // eastItem always null here.
        if ( allowToWest( westItem, eastItem ) ) {
          // item no longer exists in east
          if ( !options.getNoDeleting() ) {
            // The item is deleted before its mapping, so a StoreException from deleteWestItem
            // leaves the mapping in place.
            backend.deleteWestItem( westItem.getId() );
            backend.deleteMappingForWestItem( westItem );
            // The result text is the two ids joined by one space, for example "w1 e1".
            return new SyncResult(
                SyncAction.DELETED_WEST,
                mapping.getWestId() + " " + mapping.getEastId() );
          } else {
            return new SyncResult( SyncAction.IGNORED, mapping );
          }
        } else {
          return new SyncResult( SyncAction.IGNORED, mapping );
        }
      } else {
        return sync( westItem, eastItem, mapping );
      }
    }
  }


  /**
   * Synchronizes given east item with west.
   */
  public SyncResult syncEast( EastItem eastItem ) throws LoadException, StoreException, ValidityException {
    Mapping mapping = backend.getMappingForEastId( eastItem.getId() );
    if ( mapping == null ) {
      if ( allowToWest( null, eastItem ) ) {
        WestItem westItem = null;
        // Any exception from createWestFromEast becomes an ERROR_CREATING_WEST result plus a
        // stored error message with a null west id, instead of propagating.
        try {
          westItem = backend.createWestFromEast( eastItem );
        }
        catch ( Exception ex ) {
          SyncResult result = new SyncResult(
              SyncAction.ERROR_CREATING_WEST,
              eastItem.getId() + ' ' + ex.getMessage() );
          SyncMessage error = new GSyncMessage(
              null, eastItem.getId(), MessageType.ERROR, ex.getMessage() );
          result.setMessage( ex.getMessage() );
          backend.createMessage( error );
          return result;
        }
        // Unlike syncWest, the timestamps and checksums come from the objects in hand, without
        // reloading.
        List< String > syncFields = backend.getSyncFields( westItem.getInternalType() );
        mapping = new GMapping( westItem.getId(), eastItem.getId(),
            westItem.getTimestamp(), eastItem.getTimestamp(),
            westItem.getChecksum( syncFields ), eastItem.getChecksum( syncFields ) );
        mapping = backend.createMapping( mapping );
        return new SyncResult( SyncAction.CREATED_WEST, mapping );
      } else {
        return new SyncResult( SyncAction.IGNORED, eastItem.getId() );
      }
    } else {
      WestItem westItem = backend.loadWest( mapping.getWestId() );
      // The west item is gone. Removing the east item counts as a write into east, so allowToEast
      // gates it and receives a null west item.
      if ( westItem == null ) {
        // item no longer exists in west
        if ( allowToEast( westItem, eastItem ) ) {
          if ( !options.getNoDeleting() ) {
            // The east item is deleted before its mapping, so a StoreException here leaves the
            // mapping.
            backend.deleteEastItem( eastItem.getId() );
            backend.deleteMappingForEastItem( eastItem );
            return new SyncResult(
                SyncAction.DELETED_EAST,
                mapping.getWestId() + " " + mapping.getEastId() );
          } else {
            return new SyncResult( SyncAction.IGNORED, mapping );
          }
        } else {
          return new SyncResult( SyncAction.IGNORED, mapping );
        }
      } else {
        return sync( westItem, eastItem, mapping );
      }
    }
  }


  /**
   * Decides from two checksum comparisons against the mapping. Only west changed updates east.
   * Only east changed updates west. Both changed asks the backend for a resolution. Neither
   * changed returns NONE or IGNORED. Example: west differs from the mapping, east matches, and
   * east writes are allowed, so updateEastFromWest runs and UPDATED_EAST is returned.
   */
  private SyncResult sync( WestItem westItem, EastItem eastItem, Mapping mapping )
      throws StoreException {
    // Both sides are checksummed over this one list, taken from the west item's type.
    List< String > syncFields = backend.getSyncFields( westItem.getInternalType() );
    boolean westHasChanged = !J.equal(
        westItem.getChecksum( syncFields ), mapping.getChecksumWest() );
    boolean eastHasChanged = !J.equal(
        eastItem.getChecksum( syncFields ), mapping.getChecksumEast() );
    SyncAction defaultResult = SyncAction.NONE;
    // A change that may not be copied is dropped here, so it can never start a conflict. If
    // nothing else changed, the result becomes IGNORED rather than NONE.
    if ( westHasChanged && !allowToEast( westItem, eastItem ) ) {
      westHasChanged = false;
      defaultResult = SyncAction.IGNORED;
    }
    if ( eastHasChanged && !allowToWest( westItem, eastItem ) ) {
      eastHasChanged = false;
      defaultResult = SyncAction.IGNORED;
    }
    if ( westHasChanged ) {
      if ( eastHasChanged ) {
        ConflictResolution resolution =
            backend.findResolution( westItem, eastItem );
        if ( resolution == ConflictResolution.LOG ) {
          mapping = backend.logConflict( westItem, eastItem, syncFields );
          return new SyncResult( SyncAction.CONFLICT_LOGGED, mapping );
        } else if ( resolution == ConflictResolution.EAST ) {
          if ( allowToWest( westItem, eastItem ) ) {
            backend.updateWestFromEast( westItem, eastItem, syncFields );
            mapping = backend.updateMapping(
                new GMapping( westItem, eastItem, syncFields ) );
            // The conflict record is cleared only after the winning side and the mapping have been
            // written.
            backend.deleteConflict( westItem, eastItem );
            return new SyncResult( SyncAction.CONFLICT_RESOLVED_EAST_WINS, mapping );
          } else {
            return new SyncResult( SyncAction.IGNORED, mapping );
          }
        } else if ( resolution == ConflictResolution.WEST ) {
          if ( allowToEast( westItem, eastItem ) ) {
            backend.updateEastFromWest( westItem, eastItem, syncFields );
            mapping = backend.updateMapping(
                new GMapping( westItem, eastItem, syncFields ) );
            backend.deleteConflict( westItem, eastItem );
            return new SyncResult( SyncAction.CONFLICT_RESOLVED_WEST_WINS, mapping );
          } else {
            return new SyncResult( SyncAction.IGNORED, mapping );
          }
        } else {
          // Any other answer, including null, leaves both items and the mapping untouched.
          return new SyncResult( SyncAction.CONFLICT_IGNORED, mapping );
        }
      } else {
        if ( allowToEast( westItem, eastItem ) ) {
          backend.updateEastFromWest( westItem, eastItem, syncFields );
          mapping = backend.updateMapping(
              new GMapping( westItem, eastItem, syncFields ) );
          return new SyncResult( SyncAction.UPDATED_EAST, mapping );
        } else {
          return new SyncResult( SyncAction.IGNORED, mapping );
        }
      }
    } else if ( eastHasChanged ) {
      if ( allowToWest( westItem, eastItem ) ) {
        backend.updateWestFromEast( westItem, eastItem, syncFields );
        mapping = backend.updateMapping(
            new GMapping( westItem, eastItem, syncFields ) );
        return new SyncResult( SyncAction.UPDATED_WEST, mapping );
      } else {
        return new SyncResult( SyncAction.IGNORED, mapping );
      }
    } else {
      // Either neither side changed, giving NONE, or every change was blocked, giving IGNORED.
      return new SyncResult( defaultResult, mapping );
    }
  }
  
  
  /**
   * The configured mode is checked first, so the backend is asked only when the mode permits
   * writes into west.
   */
  private boolean allowToWest( WestItem westItem, EastItem eastItem ) {
    return options.getSyncMode().intoWest() && backend.allowToWest( westItem, eastItem );
  }
  
  
  private boolean allowToEast( WestItem westItem, EastItem eastItem ) {
    return options.getSyncMode().intoEast() && backend.allowToEast( westItem, eastItem );
  }
  
}
