/*
 * Reads and writes appointments in one mailbox's calendar folder over EWS, taking a fresh or
 * cached ExchangeService from the factory on every call. Queries bind the calendar folder, fetch
 * appointments in a time window and pass them through an optional state filter; writes save,
 * update or hard-delete single appointments and notify attendees. calendarFolderAccessable offers
 * a connectivity check that logs instead of throwing.
 */
package com.cyteto.excomm.sync.exchange;

import com.cyteto.excomm.service.ExchangeServiceFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.service.ConflictResolutionMode;
import microsoft.exchange.webservices.data.core.enumeration.service.DeleteMode;
import microsoft.exchange.webservices.data.core.enumeration.service.SendCancellationsMode;
import microsoft.exchange.webservices.data.core.enumeration.service.SendInvitationsMode;
import microsoft.exchange.webservices.data.core.enumeration.service.SendInvitationsOrCancellationsMode;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException;
import microsoft.exchange.webservices.data.core.service.folder.CalendarFolder;
import microsoft.exchange.webservices.data.core.service.item.Appointment;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.ItemId;
import microsoft.exchange.webservices.data.property.complex.Mailbox;
import microsoft.exchange.webservices.data.search.CalendarView;
import microsoft.exchange.webservices.data.search.FindItemsResults;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class AppointmentManager
{

  private static Logger log = Logger.getLogger( AppointmentManager.class );

  private ExchangeServiceFactory exchangeServiceFactory;

  private FolderId folderId;

  private String account;

  /**
   * When true, query results keep only appointments whose state value is 0 or 1; set it before
   * querying.
   */
  private boolean filterCancelledAndReceived = true;

  public AppointmentManager(
      ExchangeServiceFactory exchangeServiceFactory,
      String account )
  {
    this.exchangeServiceFactory = exchangeServiceFactory;
    this.account = account;

    Mailbox mailbox = new Mailbox( account );
    // Every query and insert goes to the Calendar folder of this account's mailbox, which may
    // differ from the credential user.
    this.folderId = new FolderId( WellKnownFolderName.Calendar, mailbox );
  }

  public Appointment createNew() throws Exception
  {
    // The new appointment is bound to the service current at creation and is not stored until
    // insert.
    return new Appointment( exchangeServiceFactory.getService() );
  }

  public Appointment get( String id ) throws Exception
  {
    // A service error response, such as an unknown id, returns null. Any other failure, such as an
    // unreachable server or a rejected login, is thrown to the caller.
    try
    {
      return Appointment.bind( exchangeServiceFactory.getService(),
          new ItemId( id ), ExchangeUtils.PLAINTEXT );
    }
    catch( ServiceResponseException e )
    {
      return null;
    }
  }

  public List<Appointment> findAllBetween( Date start, Date end ) throws Exception
  {
    CalendarFolder folder = CalendarFolder.bind(
        exchangeServiceFactory.getService(), folderId );

    FindItemsResults<Appointment> findResults = folder
        .findAppointments( new CalendarView( start, end ) );

    return filter( findResults.getItems() );
  }

  public List<Appointment> findAllOnDay( Date day ) throws Exception
  {
    CalendarFolder folder = CalendarFolder.bind(
        exchangeServiceFactory.getService(), folderId );

    // Builds the window in the JVM default time zone: a day at 14:30 gives start of that day to
    // start of the next, and withTimeAtStartOfDay copes with days that do not begin at 00:00.
    DateTime dateTime = new DateTime( day );
    
    Date morning = dateTime
        .withTimeAtStartOfDay().toDate();
    
    dateTime = dateTime.plusDays( 1 );
    
    Date midnight = dateTime
        .withTimeAtStartOfDay().toDate();

    FindItemsResults<Appointment> findResults = folder
        .findAppointments( new CalendarView( morning, midnight ) );

    return filter( findResults.getItems() );
  }

  private List<Appointment> filter( List<Appointment> items )
  {
    // With the flag off the list from the server is returned unchanged.
    if( filterCancelledAndReceived )
    {
      List<Appointment> filtered = new ArrayList<Appointment>();
      for( Appointment appointment : items )
      {
        try
        {
          // Items whose state is above 1 are dropped; an item whose state cannot be read is
          // dropped too, with only a printed stack trace.
          if( appointment.getAppointmentState().intValue() <= 1 )
          {
            filtered.add( appointment );
          }
        }
        catch( Exception ex )
        {
          ex.printStackTrace();
        }
      }
      items = filtered;
    }
    return items;
  }

  public String insert( Appointment appointment )
      throws Exception
  {
    // The id is read after save, since the server assigns it; invitations go to all attendees.
    appointment.save( folderId, SendInvitationsMode.SendOnlyToAll );
    return appointment.getId().toString();
  }

  public void update( Appointment appointment )
      throws Exception
  {
    // AlwaysOverwrite writes the local values even if the server copy changed since it was loaded;
    // only changed attendees are notified.
    appointment.update( ConflictResolutionMode.AlwaysOverwrite,
        SendInvitationsOrCancellationsMode.SendOnlyToChanged );
  }

  public void delete( Appointment appointment )
      throws ServiceLocalException, Exception
  {
    // HardDelete removes the item permanently rather than moving it to a deleted-items folder;
    // cancellations are sent to all attendees.
    appointment.delete( DeleteMode.HardDelete,
        SendCancellationsMode.SendOnlyToAll );
  }

  public boolean calendarFolderAccessable()
  {
    try
    {
      // A successful bind is the whole test; any exception becomes false and is logged with the
      // account name.
      CalendarFolder.bind( exchangeServiceFactory.getService(), folderId );
      return true;
    }
    catch( Exception ex )
    {
      log.warn( "can not access account " + account
          + " on exchange server" );
      log.error( ex );
      return false;
    }
  }

  public boolean isFilterCancelledAndReceived()
  {
    return filterCancelledAndReceived;
  }

  public void setFilterCancelledAndReceived(
      boolean filterCancelledAndReceived )
  {
    this.filterCancelledAndReceived = filterCancelledAndReceived;
  }

  public String getAccount()
  {
    return account;
  }

}
