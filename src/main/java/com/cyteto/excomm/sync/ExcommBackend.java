/*
 * Adapts the sync engine's Backend contract to two side-specific stores: each method forwards
 * either to the projectile backend, which holds west items, mappings, conflicts and messages, or
 * to the exchange backend, which holds east items. Beyond forwarding, it looks up sync fields per
 * internal type from the module config, falls back to the configured default conflict resolution,
 * and filters transfers by allow lists.
 */
package com.cyteto.excomm.sync;

import com.cyteto.excomm.config.Config;
import com.cyteto.excomm.config.ModuleConfig;
import com.cyteto.excomm.config.SyncFieldConfig;
import com.cyteto.syncengine.Backend;
import com.cyteto.syncengine.ConflictResolution;
import com.cyteto.syncengine.EastItem;
import com.cyteto.syncengine.LoadException;
import com.cyteto.syncengine.Mapping;
import com.cyteto.syncengine.StoreException;
import com.cyteto.syncengine.SyncMessage;
import com.cyteto.syncengine.ValidityException;
import com.cyteto.syncengine.WestItem;
import com.cyteto.v20.J;

import java.util.List;

/**
 * Sync engine backend: west operations go to the projectile backend, east operations to the
 * exchange backend. Only calendar items are handled, so the west and east items passed in must be
 * CalendarItem and AppointmentItem, or the casts in those backends throw ClassCastException.
 */
public class ExcommBackend
implements
  Backend
{

  private ProjectileBackend projectile;
  private ExchangeBackend exchange;
  private Config config;
  private ModuleConfig moduleConfig;

  /**
   * Holds the two side backends and both configs; nothing here checks them for null.
   */
  public ExcommBackend(
      Config config,
      ModuleConfig moduleConfig,
      ProjectileBackend projectile,
      ExchangeBackend exchange )
  {
    this.config = config;
    this.moduleConfig = moduleConfig;
    this.projectile = projectile;
    this.exchange = exchange;
  }

  @Override
  public Mapping getMappingForWestId( String westId ) throws LoadException
  {
    return projectile.getMappingForProjectileId( westId );
  }

  @Override
  public EastItem loadEast( String id ) throws LoadException
  {
    return exchange.load( id );
  }

  @Override
  public EastItem createEastFromWest( WestItem westItem )
      throws StoreException, ValidityException
  {
    // Fields are chosen by the west item's internal type; with no matching config entry the
    // exchange backend receives null.
    List<String> syncFields = getSyncFields( westItem.getInternalType() );

    return exchange.create( westItem, syncFields );
  }

  @Override
  public Mapping createMapping( Mapping mapping ) throws StoreException
  {
    return projectile.createMapping( mapping );
  }

  @Override
  public Mapping updateMapping( Mapping mapping ) throws StoreException
  {
    return projectile.updateMapping( mapping );
  }

  @Override
  public void deleteWestItem( String id ) throws StoreException
  {
    projectile.delete( id );
  }

  @Override
  public EastItem updateEastFromWest( WestItem westItem, EastItem eastItem,
      List<String> syncFields ) throws StoreException
  {
    return exchange.update( westItem, eastItem, syncFields );
  }

  @Override
  public WestItem updateWestFromEast( WestItem westItem, EastItem eastItem,
      List<String> syncFields ) throws StoreException
  {
    return projectile.update( westItem, eastItem, syncFields );
  }

  @Override
  public ConflictResolution findResolution( WestItem westItem,
      EastItem eastItem )
  {
    ConflictResolution resolution = projectile.findResolution( westItem,
        eastItem );

    // A null or NONE answer from the projectile side means no per-item choice, so the global
    // default from Config is used.
    if( resolution == null || resolution == ConflictResolution.NONE )
    {
      resolution = config.getDefaultConflictResolution();
    }

    return resolution;
  }

  @Override
  public Mapping logConflict( WestItem westItem, EastItem eastItem,
      List<String> syncFields )
  {
    return projectile.createConflict( westItem, eastItem, syncFields );
  }

  @Override
  public Mapping getMappingForEastId( String eastId )
  {
    return projectile.getMappingForExchangeId( eastId );
  }

  @Override
  public WestItem loadWest( String westId )
  {
    return projectile.load( westId );
  }

  @Override
  public WestItem createWestFromEast( EastItem eastItem )
  {
    // Only east items of internal type Appointment get a field list, the one configured for
    // TimeEntry; any other type is created with null fields.
    List<String> syncFields = null;

    if( eastItem.getInternalType().equals( "Appointment" ) )
    {
      syncFields = getSyncFields( "TimeEntry" );
    }
    return projectile.create( eastItem, syncFields );
  }

  @Override
  public void deleteEastItem( String id ) throws StoreException
  {
    exchange.delete( id );
  }

  @Override
  public void createMessage( SyncMessage message )
  {
    projectile.createMessage( message );
  }

  @Override
  public void deleteConflict( WestItem westItem, EastItem eastItem )
  {
    projectile.deleteConflict( westItem, eastItem );
  }

  @Override
  public void deleteMappingForWestItem( WestItem westItem )
  {
    projectile.deleteMappingForWestItem( westItem );
  }

  @Override
  public void deleteMappingForEastItem( EastItem eastItem )
  {
    projectile.deleteMappingForEastItem( eastItem );
  }

  @Override
  public boolean allowToEast( WestItem westItem, EastItem eastItem )
  {
    // With no west item there is nothing to filter, so the transfer is allowed; the east item is
    // not consulted.
    if( westItem == null ) return true;

    List<String> allow = moduleConfig.getProjectile().getAllowExport();
    // Otherwise the west internal type must be in the export list, unless J.isNull accepts the
    // list: with allowExport [TimeEntry], a west item of type Task is refused.
    return J.isNull( allow ) || allow.contains( westItem.getInternalType() );
  }

  @Override
  public boolean allowToWest( WestItem westItem, EastItem eastItem )
  {
    if( westItem == null ) return true;

    List<String> allow = moduleConfig.getProjectile().getAllowImport();
    // Same rule against the import list, applied to the west item's type even though the data
    // flows west.
    return J.isNull( allow ) || allow.contains( westItem.getInternalType() );
  }

  @Override
  public List<String> getSyncFields( String internalType )
  {
    List<SyncFieldConfig> syncFields = moduleConfig.getProjectile()
        .getSyncFields();
    // Returns the field list of the first entry whose internal type matches exactly; null when
    // none matches.
    for( SyncFieldConfig config : J.iterable( syncFields ) )
    {
      if( config.getInternalType().equals( internalType ) )
      {
        return config.getFields();
      }
    }
    return null;
  }

}
