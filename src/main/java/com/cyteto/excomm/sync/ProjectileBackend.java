/*
 * Contract for the west side, which also stores the sync bookkeeping: mappings between west and
 * east ids, logged conflicts and sync messages. Items are created or updated from an east item
 * limited to a sync field list, and a per-item conflict resolution can be looked up.
 */
package com.cyteto.excomm.sync;

import com.cyteto.syncengine.ConflictResolution;
import com.cyteto.syncengine.EastItem;
import com.cyteto.syncengine.Mapping;
import com.cyteto.syncengine.SyncMessage;
import com.cyteto.syncengine.WestItem;

import java.util.List;

public interface ProjectileBackend
{

  /**
   * Mappings can be looked up from either side's id; the east counterpart is
   * getMappingForExchangeId.
   */
  Mapping getMappingForProjectileId( String westId );

  Mapping createMapping( Mapping mapping );

  Mapping updateMapping( Mapping mapping );

  WestItem create( EastItem east, List<String> syncFields );

  WestItem load( String westId );

  void delete( String id );

  WestItem update( WestItem westItem, EastItem eastItem,
      List<String> syncFields );

  ConflictResolution findResolution( WestItem westItem, EastItem eastItem );

  Mapping createConflict( WestItem westItem, EastItem eastItem,
      List<String> syncFields );

  Mapping getMappingForExchangeId( String eastId );

  SyncMessage createMessage( SyncMessage message );

  void deleteConflict( WestItem westItem, EastItem eastItem );

  void deleteMappingForWestItem( WestItem westItem );

  void deleteMappingForEastItem( EastItem eastItem );

}
