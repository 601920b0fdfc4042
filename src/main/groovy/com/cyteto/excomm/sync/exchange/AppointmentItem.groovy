/*
 * Declares the calendar-appointment view of a sync item: attendees, start and end, text, organizer
 * and a private flag.
 */
package com.cyteto.excomm.sync.exchange

import com.cyteto.syncengine.EastItem

interface AppointmentItem extends EastItem {

  List<String> getRequiredAttendees()
  /**
   * Both attendee mutators declare a checked Exception, so callers must handle failures.
   */
  void addAttendee( String address ) throws Exception
  void removeAttendee( String address ) throws Exception

  Date getStart()
  void setStart( Date start )

  Date getEnd()
  void setEnd( Date end )

  String getBody()
  void setBody( String text )

  String getSubject()
  void setSubject( String subject )

  String getOrganizer()

  boolean getPrivate()
  void setPrivate( boolean isPrivate )

}
