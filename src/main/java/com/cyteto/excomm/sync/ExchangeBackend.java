/*
 * Contract for the east side of a sync: load or delete an item by id, and create or update one
 * from a west item limited to the given sync fields.
 */
package com.cyteto.excomm.sync;

import com.cyteto.syncengine.EastItem;
import com.cyteto.syncengine.LoadException;
import com.cyteto.syncengine.StoreException;
import com.cyteto.syncengine.WestItem;

import java.util.List;

public interface ExchangeBackend
{

  EastItem load( String id ) throws LoadException;

  EastItem create( WestItem westItem, List<String> syncFields )
      throws StoreException;

  EastItem update( WestItem westItem, EastItem eastItem,
      List<String> syncFields ) throws StoreException;

  void delete( String id ) throws StoreException;

}
