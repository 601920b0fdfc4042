/*
 * Wraps a calendar entry so the sync engine can handle it as an item, while every CalendarEntry
 * method still works through the wrapped object. getChecksum builds a CRC from the start and end
 * times, any optional fields named in the caller's list, and the employees. getNote picks the note
 * field that matches the entry type and supplies the optional "note" value.
 */
package com.cyteto.excomm.sync.projectile

import com.cyteto.excomm.utils.Checksum
import com.cyteto.syncengine.WestItem
import com.cyteto.v20.util.time.Joda

import de.projectile.api.team.CalendarEntry

import groovy.transform.CompileStatic

import java.util.Date
import java.util.List

@CompileStatic
class CalendarItem implements WestItem, CalendarEntry {

  @Delegate
  CalendarEntry calendarEntry

  CalendarItem( CalendarEntry calendarEntry ) {
    super()
    this.calendarEntry = calendarEntry
  }

  String getId() { return calendarEntry.getId() }

  long getTimestamp() {
    calendarEntry.getTimestamp()
  }

  String toString() {
    return calendarEntry.toString()
  }

  String getChecksum( List<String> checksumFields ) {

    Date start = calendarEntry.getStart()
    Date end = calendarEntry.getEnd()

    String note = getNote()

    // Start and end always go into the checksum, and a null date becomes "", so an entry with
    // neither date starts as ["", ""].
    List values = [
      start == null ? "" : Joda.formatBsmDateTime( start ),
      end == null ? "" : Joda.formatBsmDateTime( end )
    ]

    // Each optional field is appended only when its name is in checksumFields, and a null list
    // skips all five; appends follow this fixed order whatever the list's order is.
    if ( checksumFields != null && checksumFields.indexOf( "description" ) != -1 ) {
      values << calendarEntry.getDescription()
    }

    if ( checksumFields != null && checksumFields.indexOf( "category" ) != -1 ) {
      values << calendarEntry.getTimeEntry_Category()
    }

    if ( checksumFields != null && checksumFields.indexOf( "name" ) != -1 ) {
      values << calendarEntry.getTimeEntry_Name()
    }

    if ( checksumFields != null && checksumFields.indexOf( "private" ) != -1 ) {
      values << calendarEntry.getTimeEntry_Private().toString()
    }

    if ( checksumFields != null && checksumFields.indexOf( "note" ) != -1 ) {
      values << ( note == null ? "" : note )
    }

    // Employees are always included, after the optional fields.
    values.addAll( calendarEntry.getEmployees() ?: [] )

    // Prefixing "" turns the CRC result into the String this method returns.
    return "" + Checksum.crc( values )
  }

  @Override
  String getInternalType() {
    return calendarEntry.getType()
  }

  // The note is kept in a different field depending on the entry type
  String getNote() {

    // Type names are compared case-sensitively; a null or unlisted type yields null, which the
    // checksum records as "".
    String type = getInternalType()

    if ( type != null ) {
      if ( type.equals( "Action" ) ) {
        return getAction_Note()
      } else
      if ( type.equals( "Meeting" ) ) {
        return getMeeting_Notes()
      } else
      if ( type.equals( "TimeEntry" ) ) {
        return getTimeEntry_Text1()
      } else
      if ( type.equals( "Todo" ) ) {
        return getTodo_Note()
      } else
      if ( type.equals( "Job" ) ) {
        return getJob_Note()
      }
    }

    return null
  }
}
