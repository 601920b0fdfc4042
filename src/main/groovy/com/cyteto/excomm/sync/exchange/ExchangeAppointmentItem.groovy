/*
 * Wraps an EWS Appointment so the sync code can read and change it through AppointmentItem, with
 * most methods forwarding straight to the wrapped object. When the body or subject has not been
 * loaded, the read fails with ServiceObjectPropertyException, and getBody and toString then call
 * ExchangeUtils.loadFully and read again. getRequiredAttendees reads the body first on saved
 * appointments, which triggers that same load. getChecksum builds a list from start, end, the
 * chosen fields and the attendees, in that order, and returns its CRC as a string.
 */
package com.cyteto.excomm.sync.exchange

import com.cyteto.excomm.utils.Checksum
import com.cyteto.v20.util.DateTime
import com.cyteto.v20.util.time.Joda

import microsoft.exchange.webservices.data.core.enumeration.property.Sensitivity
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceObjectPropertyException
import microsoft.exchange.webservices.data.core.service.item.Appointment
import microsoft.exchange.webservices.data.property.complex.Attendee
import microsoft.exchange.webservices.data.property.complex.EmailAddress
import microsoft.exchange.webservices.data.property.complex.MessageBody

class ExchangeAppointmentItem implements AppointmentItem {

    Appointment appointment

    ExchangeAppointmentItem( Appointment appointment ) {
        this.appointment = appointment
    }


    @Override
    public String getId() {
        return appointment.getId().toString()
    }


    @Override
    public long getTimestamp() {
        // Converts the last-modified Date to epoch milliseconds.
        return appointment.getLastModifiedTime().time
    }


    @Override
    public void addAttendee( String emailAddress ) throws ServiceLocalException, Exception {
        // Adds the address as a required attendee without checking whether it is already present.
        appointment.getRequiredAttendees().add( emailAddress )
    }


    @Override
    public void removeAttendee( String emailAddress ) throws ServiceLocalException, Exception {
        // Matching uses Groovy string equality, so it is exact and case-sensitive; only the first
        // matching attendee is removed.
        int index = appointment.getRequiredAttendees().findIndexOf {
            Attendee attendee ->
            return attendee.getAddress() == emailAddress
        }

        // An address that is not present leaves the list unchanged.
        if ( index != -1 ) {
            appointment.getRequiredAttendees().removeAt( index )
        }
    }


    @Override
    public List<String> getRequiredAttendees() {
        // Reading the body loads the appointment fully if its properties are missing
        if ( ! appointment.isNew() ) {
            // New appointments skip this step, so their attendee list is read as it is.
            getBody()
        }

        List<String> result = []

        for ( Attendee attendee : appointment.getRequiredAttendees() )  { // Returns AttendeeCollection object
            result.add( attendee.getAddress() )
        }

        return result
    }


    @Override
    public String getBody() {
        MessageBody body = null

        try {
            body = appointment.getBody()
        } catch ( ServiceObjectPropertyException ex ) {
            // Loads every property and retries once; if the second read fails, the exception
            // reaches the caller.
            ExchangeUtils.loadFully( appointment )
            body = appointment.getBody()
        }

        String result = MessageBody.getStringFromMessageBody( body )

        // Leading and trailing whitespace is dropped, and a null body stays null.
        return result != null ? result.trim() : null
    }


    @Override
    public String getSubject() {
        return appointment.getSubject()
    }


    @Override
    public Date getStart() {
        return appointment.getStart()
    }


    @Override
    public Date getEnd() {
        return appointment.getEnd()
    }


    @Override
    public void setStart( Date date ) {
        appointment.setStart( date )
    }


    @Override
    public void setEnd( Date end ) {
        appointment.setEnd( end )
    }


    @Override
    public void setBody( String body ) {
        appointment.setBody( new MessageBody( body ) )
    }


    @Override
    public String toString() {
        if ( appointment == null ) {
            return "Null appointment"
        }

        String subject = null
        try {
            subject = getSubject()
        } catch ( ServiceObjectPropertyException ex ) {
            ExchangeUtils.loadFully( appointment )
            subject = getSubject()
        } catch ( Exception ex ) {
            // Any other failure prints the stack trace and uses a placeholder subject so the text
            // can still be built.
            ex.printStackTrace() // TODO This is a problem. This method must never throw an exception.
            subject = "???"
        }

        String start = new DateTime( getStart() ).toString()
        String end   = new DateTime( getEnd() ).toString()



        return "Appointment '$subject' $start - $end (id:" + getId() + ")"
    }



    /**
     * A null fields list includes every optional value. For example, with fields ["note"] the list
     * is start, end, body, then attendees, and subject and private are left out.
     */
    @Override
    String getChecksum( List<String> fields ) {
        List values = []

        // A missing start or end becomes an empty string, so each later value keeps its position
        // in the list.
        values.add( getStart() == null ? "" : Joda.formatBsmDateTime( getStart() ) )
        values.add( getEnd() == null ? "" : Joda.formatBsmDateTime( getEnd() ) )

        if ( fields == null || fields.indexOf( "description" ) != -1 ) {
            values.add( getSubject() )
        }

        if ( fields == null || fields.indexOf( "private" ) != -1 ) {
            values.add( getPrivate().toString() )
        }

        if ( fields == null || fields.indexOf( "note" ) != -1 ) {
            values.add( getBody() )
        }

        // Attendees are always included, whatever fields contains.
        values.addAll( getRequiredAttendees() ) // No "not required attendees" supported

        return "" + Checksum.crc( values )
    }



    @Override
    public void setSubject( String value ) {
        appointment.setSubject( value )
    }



    @Override
    public String getOrganizer() {
        EmailAddress organizer = appointment.getOrganizer()
        // Returns null when the appointment has no organizer.
        return organizer == null ? null : organizer.getAddress()
    }


    @Override
    String getInternalType() {
        return "Appointment"
    }


    @Override
    boolean getPrivate() {
        // True only for Sensitivity.Private, so every other sensitivity counts as not private.
        return appointment.getSensitivity().equals( Sensitivity.Private )
    }


    @Override
    void setPrivate( boolean value ) {
        // Clearing the flag on a new appointment leaves its sensitivity as it is. On a saved one,
        // only Private is changed to Normal, and any other value is kept.
        if ( value ) {
            appointment.setSensitivity( Sensitivity.Private )
        } else {
            if ( ! appointment.isNew() ) {
                if ( appointment.getSensitivity().equals( Sensitivity.Private ) ) {
                    appointment.setSensitivity( Sensitivity.Normal )
                }
            }
        }
    }

}
