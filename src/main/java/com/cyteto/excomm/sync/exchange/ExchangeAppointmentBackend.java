/*
 * Implements the east side of a sync with Exchange appointments: west calendar items are copied
 * onto appointments by ExchangeUtils.copyWestToEast, honoring sync fields, email lookup and field
 * size limits, then stored through the AppointmentManager. Results are re-read from the server and
 * wrapped as ExchangeAppointmentItem, and exceptions inside the calls are rethrown as the engine's
 * LoadException or StoreException.
 */
package com.cyteto.excomm.sync.exchange;

import com.cyteto.excomm.sync.ExchangeBackend;
import com.cyteto.excomm.sync.projectile.CalendarItem;
import com.cyteto.excomm.sync.projectile.EmailManager;
import com.cyteto.excomm.sync.projectile.FieldSizeManager;
import com.cyteto.syncengine.EastItem;
import com.cyteto.syncengine.LoadException;
import com.cyteto.syncengine.StoreException;
import com.cyteto.syncengine.WestItem;

import java.util.List;

import microsoft.exchange.webservices.data.core.service.item.Appointment;

public class ExchangeAppointmentBackend
implements
  ExchangeBackend
{

  private AppointmentManager manager;
  private EmailManager emailManager;
  private FieldSizeManager fieldSizeManager;

  public ExchangeAppointmentBackend(
      AppointmentManager manager,
      EmailManager emailManager,
      FieldSizeManager fieldSizeManager )
  {
    this.manager = manager;
    this.emailManager = emailManager;
    this.fieldSizeManager = fieldSizeManager;
  }

  @Override
  public EastItem load( String id ) throws LoadException
  {
    try
    {
      Appointment appointment = manager.get( id );
      // An unknown id yields null rather than an exception, because the manager's get returns null
      // for service error responses.
      return appointment == null
          ? null
          : new ExchangeAppointmentItem( appointment );
    }
    catch( Exception ex )
    {
      throw new LoadException( ex );
    }
  }

  @Override
  public EastItem create( WestItem westItem, List<String> syncFields )
      throws StoreException
  {
    CalendarItem projectileItem = ( CalendarItem ) westItem;

    try
    {
      Appointment appointment = manager.createNew();
      AppointmentItem item = new ExchangeAppointmentItem( appointment );
      ExchangeUtils.copyWestToEast( projectileItem, item,
          emailManager, fieldSizeManager, syncFields );

      // insert saves to the account's calendar and returns the server-assigned id.
      String newId = manager.insert( appointment );

      // Waits 2 s before re-reading the new item by id; the calling thread blocks, and an
      // interrupt ends up as a StoreException.
      Thread.sleep( 2000 );

      /* load fields not filled itself */
      Appointment loaded = manager.get( newId );

      return new ExchangeAppointmentItem( loaded );
    }
    catch( Exception ex )
    {
      throw new StoreException( ex );
    }
  }

  @Override
  public EastItem update( WestItem westItem, EastItem eastItem,
      List<String> syncFields ) throws StoreException
  {
    CalendarItem calendarItem = ( CalendarItem ) westItem;
    // Any AppointmentItem implementation other than ExchangeAppointmentItem fails this cast.
    ExchangeAppointmentItem appointmentItem = ( ExchangeAppointmentItem ) eastItem;

    try
    {
      Appointment appointment = appointmentItem.getAppointment();

      // Copies onto the same Appointment object the east item wraps, so the east item itself is
      // changed even if the update then fails.
      ExchangeUtils.copyWestToEast( calendarItem,
          appointmentItem, emailManager, fieldSizeManager,
          syncFields );

      manager.update( appointment );

      // Returns a fresh copy re-read by id, not the modified object.
      return load( eastItem.getId() );
    }
    catch( Exception ex )
    {
      throw new StoreException( ex );
    }
  }

  @Override
  public void delete( String id ) throws StoreException
  {
    Appointment appointment = null;
    try
    {
      appointment = manager.get( id );
      // An unknown id is a no-op. Any other failure is thrown as a StoreException.
      if( appointment != null ) manager.delete( appointment );
    }
    catch( Exception e )
    {
      throw new StoreException( e );
    }
  }

}
