/*
 * Connects Projectile calendar entries to the sync engine. Entries are read and written through
 * CalendarEntryManager. Mappings, conflicts and messages are all stored as sync-info records
 * through SyncInfoManager, told apart by their message class. The west side is the Projectile
 * (internal) id and the east side is the Exchange (external) id. When several mapping or conflict
 * records share a west id, updateMapping and createConflict keep the one with the greatest
 * lastModified and delete the rest. Entry writes copy Exchange fields in through ExchangeUtils and
 * then re-read the entry, so callers get what the server stored.
 */
package com.cyteto.excomm.sync.projectile

import com.cyteto.excomm.config.Config
import com.cyteto.excomm.sync.ProjectileBackend
import com.cyteto.excomm.sync.exchange.ExchangeUtils
import com.cyteto.syncengine.ConflictResolution
import com.cyteto.syncengine.EastItem
import com.cyteto.syncengine.GMapping
import com.cyteto.syncengine.Mapping
import com.cyteto.syncengine.SyncMessage
import com.cyteto.syncengine.WestItem

import de.projectile.api.sync.SyncInfo
import de.projectile.api.team.CalendarEntry
import de.projectile.restclient.sync.GSyncInfo
import de.projectile.restclient.sync.SyncInfoManager
import de.projectile.restclient.team.CalendarEntryManager
import de.projectile.restclient.team.GCalendarEntry

public class CalendarBackend implements ProjectileBackend {

  private Config excommConfig
  private CalendarEntryManager calendarEntryManager
  private SyncInfoManager syncInfoManager
  private EmailManager emailManager
  private FieldSizeManager fieldSizeManager

  public CalendarBackend(
      Config excommConfig,
      CalendarEntryManager calendarEntryManager,
      SyncInfoManager syncInfoManager,
      EmailManager emailManager,
      FieldSizeManager fieldSizeManager ) {
    this.excommConfig            = excommConfig
    this.calendarEntryManager    = calendarEntryManager
    this.syncInfoManager         = syncInfoManager
    this.emailManager            = emailManager
    this.fieldSizeManager               = fieldSizeManager
  }


  @Override
  public Mapping getMappingForProjectileId( String westId ) {
    // Only the first matching record is used, and null comes back when there is none; duplicate
    // records are pruned only by updateMapping.
    List mappings = syncInfoManager.findMappingForInternalId( westId )
    return mappings.size() > 0 ? new GMapping( mappings[ 0 ] ) : null
  }


  @Override
  public Mapping getMappingForExchangeId( String eastId ) {
    List mappings = syncInfoManager.findMappingForExternalId( eastId )
    return mappings.size() > 0 ? new GMapping( mappings[ 0 ] ) : null
  }


  @Override
  public Mapping createMapping( Mapping mapping ) {
    // Because updateMapping inserts only when no record exists for the west id, a second create
    // for the same west id updates the existing record instead of adding another.
    return updateMapping( mapping )
  }

  @Override
  public void delete( String id ) {
    calendarEntryManager.delete( id )
  }

  @Override
  public Mapping updateMapping( Mapping mapping ) {
    // The lookup is keyed by west id alone; for an existing record only the two checksums are
    // rewritten below, not its external id.
    List mappings = syncInfoManager.findMappingForInternalId( mapping.westId )
    if (mappings.size() == 0) {
      GSyncInfo syncInfo = new GSyncInfo(
          messageClass:           'MAPPING',
          internalEntityId:       mapping.westId,
          externalEntityId:       mapping.eastId,
          internalEntityChecksum: mapping.checksumWest,
          externalEntityChecksum: mapping.checksumEast )
      // The id returned by insert becomes the mapping's id, linking the engine's object to the
      // stored record.
      mapping.id = syncInfoManager.insert( syncInfo )
    } else {
      SyncInfo latest = null
      if (mappings.size() > 1) {
        // keep the most recently modified entry and delete the others
        mappings.each {
          // Strict comparison means that for lastModified values 5, 9, 9, 7 the first record with
          // 9 wins, and every other record, including the second 9, is deleted.
          if (latest == null || it.lastModified > latest.lastModified) latest = it
        }
        mappings.each {
          if (it.id != latest.id) {
            syncInfoManager.delete( it.id )
          }
        }
      } else {
        latest = mappings[ 0 ]
      }
      latest.internalEntityChecksum = mapping.checksumWest
      latest.externalEntityChecksum = mapping.checksumEast
      syncInfoManager.update( latest )
      // This keeps the caller's mapping pointing at the surviving record after any duplicates are
      // removed.
      mapping.id = latest.id
    }
    return mapping
  }

  @Override
  public WestItem create( EastItem eastItem, List<String> syncFields ) {
    CalendarItem westItem = new CalendarItem( new GCalendarEntry() )
    ExchangeUtils.copyEastToWest( eastItem, westItem, true, emailManager, fieldSizeManager, syncFields )
    // The entry is re-read by the id from insert, so the result holds the stored values; null is
    // returned if that read finds nothing.
    String newId = calendarEntryManager.insert( westItem.calendarEntry )
    CalendarEntry newEntry = calendarEntryManager.get( newId )
    return newEntry == null ? null : new CalendarItem( newEntry )
  }

  @Override
  public WestItem load( String id ) {
    CalendarEntry calendarEntry = calendarEntryManager.get( id )
    return calendarEntry == null ? null : new CalendarItem( calendarEntry )
  }

  @Override
  public WestItem update( WestItem westItem, EastItem eastItem, List<String> syncFields ) {
    ExchangeUtils.copyEastToWest( eastItem, westItem, false, emailManager, fieldSizeManager, syncFields )
    // The cast requires a CalendarItem; any other WestItem type would fail here with a
    // ClassCastException.
    calendarEntryManager.update( (( CalendarItem ) westItem).calendarEntry )
    // Reloading by id returns the stored state, or null if the entry can no longer be read.
    return load( westItem.id )
  }

  @Override
  public ConflictResolution findResolution( WestItem westItem, EastItem eastItem ) {
    List conflicts = syncInfoManager.findConflictsForInternalId( westItem.id )
    if (conflicts.size() > 0) {
      try {
        // The conflict's replyCode must match a ConflictResolution constant name; a null or
        // unknown value makes valueOf throw, the exception is swallowed, and the method falls back
        // to NONE.
        return ConflictResolution.valueOf( conflicts[ 0 ].replyCode )
      } catch (Exception ex) {
      }
    }
    return ConflictResolution.NONE
  }

  @Override
  public Mapping createConflict( WestItem westItem, EastItem eastItem, List<String> syncFields ) {
    List conflicts = syncInfoManager.findConflictsForInternalId( westItem.id )
    if (conflicts.size() == 0) {
      GSyncInfo syncInfo = new GSyncInfo(
          messageClass:     'CONFLICT',
          internalEntityId: westItem.id,
          externalEntityId: eastItem.id )
      // A new conflict record carries only the two ids, with no checksums or reply code, so
      // findResolution yields NONE until a replyCode is set on it.
      GMapping mapping = new GMapping( westItem, eastItem, syncFields )
      mapping.id = syncInfoManager.insert( syncInfo )
      return mapping
    } else {
      SyncInfo latest = null
      if (conflicts.size() > 1) {
        // keep the most recently modified conflict and delete the others
        conflicts.each {
          if (latest == null || it.lastModified > latest.lastModified) latest = it
        }
        conflicts.each {
          if (it.id != latest.id) {
            syncInfoManager.delete( it.id )
          }
        }
      } else {
        latest = conflicts[ 0 ]
      }
      // An existing conflict is returned as stored, without refreshing it from the current items
      // or sync fields.
      return new GMapping( latest )
    }
  }

  @Override
  public void deleteConflict( WestItem westItem, EastItem eastItem ) {
    List conflicts = syncInfoManager.findConflictsForInternalId( westItem.id )
    // Every conflict record for the west id is removed; the east item is not consulted.
    conflicts.each {
      syncInfoManager.delete( it.id )
    }
  }

  @Override
  public SyncMessage createMessage( SyncMessage message ) {
    GSyncInfo syncInfo = new GSyncInfo(
        messageClass:     message.type == null ? 'UNKNOWN' : message.type.toString(),
        internalEntityId: message.westId,
        externalEntityId: message.eastId,
        messageText:      message.message )
    message.id = syncInfoManager.insert( syncInfo )
    return message
  }

  @Override
  public void deleteMappingForWestItem( WestItem westItem ) {
    // Every mapping record for the west id is deleted, including any duplicates.
    List mappings = syncInfoManager.findMappingForInternalId( westItem.id )
    mappings.each {
      syncInfoManager.delete( it.id )
    }
  }

  @Override
  public void deleteMappingForEastItem( EastItem eastItem ) {
    List mappings = syncInfoManager.findMappingForExternalId( eastItem.id )
    mappings.each {
      syncInfoManager.delete( it.id )
    }
  }

}
