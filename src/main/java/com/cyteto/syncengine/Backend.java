/*
 * Storage and policy operations that SyncEngine delegates to. They load items and mappings on both
 * sides, create, update and delete items and mappings, handle conflicts and messages, answer
 * per-direction permission checks, and supply the field list that checksums cover. SyncEngine
 * first looks up a mapping, then loads the counterpart, then chooses create, delete or update
 * calls.
 */
package com.cyteto.syncengine;

import java.util.List;

public interface Backend {

  
  public Mapping getMappingForWestId( String westId ) throws LoadException;
   
  
  public Mapping getMappingForEastId( String eastId );

  
  /**
   * SyncEngine treats a null result for a mapped id as the east item having been removed.
   */
  public EastItem loadEast( String eastId ) throws LoadException;

  
  public WestItem loadWest( String westId );
   
  
  public EastItem createEastFromWest( WestItem westItem ) throws StoreException, ValidityException;
  
  
  public WestItem createWestFromEast( EastItem eastItem );

  
  public Mapping createMapping( Mapping mapping ) throws StoreException;
  
  
  public Mapping updateMapping( Mapping mapping ) throws StoreException;

  
  public void deleteWestItem( String westId ) throws StoreException;
  
  
  public void deleteEastItem( String eastId ) throws StoreException;
   
  
  public EastItem updateEastFromWest( WestItem westItem, EastItem eastItem, List< String > syncFields )
      throws StoreException;

  
  public WestItem updateWestFromEast( WestItem westItem, EastItem eastItem, List< String > syncFields )
      throws StoreException;
  
  
  public ConflictResolution findResolution( WestItem westItem, EastItem eastItem );

  
  public Mapping logConflict( WestItem westItem, EastItem eastItem, List< String > syncFields );
  
  
  public void deleteConflict( WestItem westItem, EastItem eastItem );
  
  
  public void deleteMappingForWestItem( WestItem westItem );
  

  public void deleteMappingForEastItem( EastItem eastItem );
  
  
  public void createMessage( SyncMessage message );
  
  
  /**
   * Receives a null east item when the west item has no mapping yet, and a null west item when the
   * mapped west item is gone.
   */
  public boolean allowToEast( WestItem westItem, EastItem eastItem );
  
  
  public boolean allowToWest( WestItem westItem, EastItem eastItem );
  
  
  public  List< String > getSyncFields( String internalType );
  
}
