/*
 * Stand-in for an Exchange server, written for this project. It answers the EWS SOAP operations
 * that the EWS Java API sends for calendar work (GetFolder, FindItem, GetItem, CreateItem,
 * UpdateItem, DeleteItem) with Basic authentication, and keeps the calendars in memory. The data
 * file gives the users, the mailboxes and the appointments they start with.
 *
 * Run: java -cp <classpath> standin.ExchangeServer <port> <dataFile>
 */
package standin

import com.sun.net.httpserver.HttpExchange
import groovy.json.JsonSlurper
import groovy.util.slurpersupport.GPathResult
import groovy.xml.XmlUtil

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset

class ExchangeServer extends StandInServer {

    static final String FOLDER_PREFIX = "calendar:"

    /** Appointments by id; each holds its mailbox. */
    final Map<String, Map> appointments = [:]
    final Set<String> mailboxes = new LinkedHashSet<>()
    private long lastModified
    private int changes

    ExchangeServer( int port, File dataFile ) {
        super( port, "/EWS/Exchange.asmx" )
        Map data = (Map) new JsonSlurper().parse( dataFile, "UTF-8" )
        users = data.users ?: [:]
        ( (Map) data.mailboxes ?: [:] ).each { String mailbox, List seeds ->
            mailboxes << mailbox
            seeds.each { Map entry -> store( mailbox, seed( mailbox, entry ) ) }
        }
    }

    static void main( String[] args ) {
        ExchangeServer exchange = new ExchangeServer( args[ 0 ] as int, new File( args[ 1 ] ) )
        exchange.start()
        println "Exchange stand-in listening on port " + exchange.port
    }

    /** Appointments in the data file give their times relative to today: day, hour and hours. */
    private static Map seed( String mailbox, Map seed ) {
        long start = fromToday( seed.day, seed.hour )
        return [ id: seed.id, subject: seed.subject, body: seed.body, sensitivity: seed.sensitivity ?: "Normal",
                 start: start, end: start + ( seed.hours as long ) * 3600000L, state: seed.state ?: 0,
                 organizer: seed.organizer ?: mailbox, attendees: seed.attendees ?: [] ]
    }

    private void store( String mailbox, Map appointment ) {
        appointment.id = appointment.id ?: UUID.randomUUID().toString()
        appointment.mailbox = mailbox
        lastModified = Math.max( System.currentTimeMillis(), lastModified + 1000 )
        appointment.lastModified = lastModified
        appointment.changeKey = "CK" + ( ++changes )
        appointments[ appointment.id as String ] = appointment
    }

    @Override
    protected void handle( HttpExchange exchange ) {
        String request = exchange.requestBody.getText( "UTF-8" )
        if ( !authorized( exchange.requestHeaders.getFirst( "Authorization" ) ) ) {
            exchange.responseHeaders.set( "WWW-Authenticate", 'Basic realm="Exchange"' )
            reply( exchange, 401, "" )
            return
        }
        GPathResult operation = (GPathResult) new XmlSlurper().parseText( request ).Body.children()[ 0 ]
        String name = operation.name()
        List<String> messages
        switch ( name ) {
            case "GetFolder": messages = getFolder( operation ); break
            case "FindItem": messages = findItem( operation ); break
            case "GetItem": messages = getItem( operation ); break
            case "CreateItem": messages = createItem( operation ); break
            case "UpdateItem": messages = updateItem( operation ); break
            case "DeleteItem": messages = deleteItem( operation ); break
            default:
                // An operation other than these six gets status 500 with a bare error element in
                // this stub, where Exchange answers with a SOAP fault envelope.
                reply( exchange, 500, "<error>unsupported operation ${name}</error>" )
                return
        }
        reply( exchange, 200, envelope( name, messages ) )
    }

    /** The mailbox of a DistinguishedFolderId, or the one a FolderId of ours names. */
    private String mailboxOf( GPathResult folderIds ) {
        GPathResult folder = (GPathResult) folderIds.children()[ 0 ]
        if ( folder.name() == "FolderId" ) {
            String id = folder.@Id.text()
            return id.startsWith( FOLDER_PREFIX ) ? id.substring( FOLDER_PREFIX.length() ) : null
        }
        return folder.Mailbox.EmailAddress.text() ?: null
    }

    private List<String> getFolder( GPathResult operation ) {
        String mailbox = mailboxOf( operation.FolderIds )
        if ( !mailboxes.contains( mailbox ) ) {
            return [ error( "GetFolder", "ErrorNonExistentMailbox", "No mailbox with such guid." ) ]
        }
        int count = appointments.values().count { it.mailbox == mailbox }
        return [ success( "GetFolder", "<m:Folders><t:CalendarFolder><t:FolderId Id=\"${XmlUtil.escapeXml( FOLDER_PREFIX + mailbox )}\" ChangeKey=\"F1\"/>" +
                "<t:DisplayName>Calendar</t:DisplayName><t:TotalCount>${count}</t:TotalCount>" +
                "<t:ChildFolderCount>0</t:ChildFolderCount></t:CalendarFolder></m:Folders>" ) ]
    }

    private List<String> findItem( GPathResult operation ) {
        String mailbox = mailboxOf( operation.ParentFolderIds )
        if ( !mailboxes.contains( mailbox ) ) {
            return [ error( "FindItem", "ErrorNonExistentMailbox", "No mailbox with such guid." ) ]
        }
        // Only the view's start and end are read; MaxEntriesReturned and the size of the range are
        // ignored, so IncludesLastItemInRange is always true here, while Exchange honours
        // MaxEntriesReturned.
        long from = parseDate( operation.CalendarView.@StartDate.text() )
        long to = parseDate( operation.CalendarView.@EndDate.text() )
        List<Map> found = appointments.values().findAll {
            it.mailbox == mailbox && ( it.end as long ) > from && ( it.start as long ) < to
        }.sort { it.start }
        return [ success( "FindItem", "<m:RootFolder TotalItemsInView=\"${found.size()}\" IncludesLastItemInRange=\"true\"><t:Items>" +
                found.collect { calendarItem( it, false ) }.join() + "</t:Items></m:RootFolder>" ) ]
    }

    private List<String> getItem( GPathResult operation ) {
        // The ItemShape is ignored, so every item comes back with the same fixed set of fields,
        // while Exchange returns the properties the shape asks for.
        return operation.ItemIds.ItemId.collect { GPathResult itemId ->
            Map appointment = appointments[ itemId.@Id.text() ]
            appointment == null ? notFound( "GetItem" ) :
                    success( "GetItem", "<m:Items>" + calendarItem( appointment, true ) + "</m:Items>" )
        }
    }

    private List<String> createItem( GPathResult operation ) {
        String mailbox = mailboxOf( operation.SavedItemFolderId )
        // SendMeetingInvitations is ignored: nothing reaches the attendees, whereas Exchange sends
        // meeting requests when the request asks for them.
        return operation.Items.CalendarItem.collect { GPathResult item ->
            if ( !mailboxes.contains( mailbox ) ) {
                return error( "CreateItem", "ErrorNonExistentMailbox", "No mailbox with such guid." )
            }
            Map appointment = [ sensitivity: "Normal", state: 0, organizer: mailbox, attendees: [] ]
            apply( appointment, item )
            store( mailbox, appointment )
            return success( "CreateItem", "<m:Items><t:CalendarItem>" + itemId( appointment ) + "</t:CalendarItem></m:Items>" )
        }
    }

    private List<String> updateItem( GPathResult operation ) {
        // Each change's ChangeKey and the ConflictResolution mode are ignored, so a stale change
        // key never causes a conflict here, as it can with Exchange.
        return operation.ItemChanges.ItemChange.collect { GPathResult change ->
            Map appointment = appointments[ change.ItemId.@Id.text() ]
            if ( appointment == null ) {
                return notFound( "UpdateItem" )
            }
            change.Updates.children().each { GPathResult update ->
                if ( update.name() == "DeleteItemField" ) {
                    String field = FIELDS[ update.FieldURI.@FieldURI.text() ]
                    if ( field != null ) appointment[ field ] = field == "attendees" ? [] : null
                }
                else {
                    apply( appointment, (GPathResult) update.CalendarItem )
                }
            }
            store( appointment.mailbox as String, appointment )
            return success( "UpdateItem", "<m:Items><t:CalendarItem>" + itemId( appointment ) + "</t:CalendarItem></m:Items>" +
                    "<m:ConflictResults><t:Count>0</t:Count></m:ConflictResults>" )
        }
    }

    private List<String> deleteItem( GPathResult operation ) {
        // DeleteType is ignored and the appointment is dropped from memory, while Exchange moves
        // it to Deleted Items for MoveToDeletedItems.
        return operation.ItemIds.ItemId.collect { GPathResult itemId ->
            appointments.remove( itemId.@Id.text() ) == null ? notFound( "DeleteItem" ) : success( "DeleteItem", "" )
        }
    }

    /** Field URIs the client may delete, with the appointment keys they clear. */
    static final Map<String, String> FIELDS = [ "item:Subject": "subject", "item:Body": "body",
            "item:Sensitivity": "sensitivity", "calendar:RequiredAttendees": "attendees" ]

    /** Copies the fields a CalendarItem element carries into the appointment. */
    private static void apply( Map appointment, GPathResult item ) {
        item.children().each { GPathResult field ->
            switch ( field.name() ) {
                case "Subject": appointment.subject = field.text(); break
                case "Body": appointment.body = field.text(); break
                case "Sensitivity": appointment.sensitivity = field.text(); break
                case "Start": appointment.start = parseDate( field.text() ); break
                case "End": appointment.end = parseDate( field.text() ); break
                case "RequiredAttendees":
                    appointment.attendees = field.Attendee.collect { it.Mailbox.EmailAddress.text() }
                    break
            }
        }
    }

    /** Times with a zone or Z keep it; times without one are UTC. */
    private static long parseDate( String text ) {
        return text ==~ /.*(Z|[+-]\d\d:\d\d)$/ ? OffsetDateTime.parse( text ).toInstant().toEpochMilli() :
                LocalDateTime.parse( text ).toInstant( ZoneOffset.UTC ).toEpochMilli()
    }

    private static String formatDate( Object millis ) {
        return Instant.ofEpochMilli( millis as long ).toString()
    }

    private static String itemId( Map appointment ) {
        return "<t:ItemId Id=\"${XmlUtil.escapeXml( appointment.id as String )}\" ChangeKey=\"${appointment.changeKey}\"/>"
    }

    private static String mailbox( String address ) {
        return "<t:Mailbox><t:EmailAddress>${XmlUtil.escapeXml( address )}</t:EmailAddress><t:RoutingType>SMTP</t:RoutingType></t:Mailbox>"
    }

    /** FindItem leaves out the body and the attendees, as Exchange does. */
    private static String calendarItem( Map appointment, boolean full ) {
        StringBuilder xml = new StringBuilder( "<t:CalendarItem>" ).append( itemId( appointment ) )
        xml << "<t:ParentFolderId Id=\"${XmlUtil.escapeXml( FOLDER_PREFIX + appointment.mailbox )}\" ChangeKey=\"F1\"/>"
        xml << "<t:ItemClass>IPM.Appointment</t:ItemClass>"
        if ( appointment.subject != null ) xml << "<t:Subject>${XmlUtil.escapeXml( appointment.subject as String )}</t:Subject>"
        xml << "<t:Sensitivity>${appointment.sensitivity}</t:Sensitivity>"
        // The body is always sent as text, whatever body type the request asked for; Exchange
        // returns HTML by default.
        if ( full ) xml << "<t:Body BodyType=\"Text\">${XmlUtil.escapeXml( ( appointment.body ?: "" ) as String )}</t:Body>"
        xml << "<t:LastModifiedTime>${formatDate( appointment.lastModified )}</t:LastModifiedTime>"
        xml << "<t:Start>${formatDate( appointment.start )}</t:Start><t:End>${formatDate( appointment.end )}</t:End>"
        // The UID repeats the item id here, whereas Exchange gives an appointment its own
        // iCalendar UID.
        xml << "<t:UID>${XmlUtil.escapeXml( appointment.id as String )}</t:UID>"
        // The sequence number is always 0 and every item is Single, because this stub keeps no
        // recurring series, which Exchange supports.
        xml << "<t:AppointmentSequenceNumber>0</t:AppointmentSequenceNumber><t:AppointmentState>${appointment.state}</t:AppointmentState>"
        xml << "<t:CalendarItemType>Single</t:CalendarItemType>"
        xml << "<t:Organizer>" << mailbox( appointment.organizer as String ) << "</t:Organizer>"
        if ( full && appointment.attendees ) {
            xml << "<t:RequiredAttendees>"
            // ResponseType stays Unknown for every attendee; Exchange records the replies.
            appointment.attendees.each { xml << "<t:Attendee>" << mailbox( it as String ) << "<t:ResponseType>Unknown</t:ResponseType></t:Attendee>" }
            xml << "</t:RequiredAttendees>"
        }
        return xml.append( "</t:CalendarItem>" ).toString()
    }

    private static String success( String operation, String content ) {
        return "<m:${operation}ResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode>${content}</m:${operation}ResponseMessage>"
    }

    private static String notFound( String operation ) {
        return error( operation, "ErrorItemNotFound", "The specified object was not found in the store." )
    }

    private static String error( String operation, String code, String text ) {
        return "<m:${operation}ResponseMessage ResponseClass=\"Error\"><m:MessageText>${text}</m:MessageText>" +
                "<m:ResponseCode>${code}</m:ResponseCode><m:DescriptiveLinkKey>0</m:DescriptiveLinkKey></m:${operation}ResponseMessage>"
    }

    private static String envelope( String operation, List<String> messages ) {
        // The header names the same server version whatever RequestServerVersion the client sent.
        return '<?xml version="1.0" encoding="utf-8"?>' +
                '<s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/">' +
                '<s:Header><h:ServerVersionInfo MajorVersion="14" MinorVersion="2" MajorBuildNumber="247" MinorBuildNumber="5" ' +
                'Version="Exchange2010_SP2" xmlns:h="http://schemas.microsoft.com/exchange/services/2006/types"/></s:Header>' +
                '<s:Body><m:' + operation + 'Response xmlns:m="http://schemas.microsoft.com/exchange/services/2006/messages" ' +
                'xmlns:t="http://schemas.microsoft.com/exchange/services/2006/types"><m:ResponseMessages>' +
                messages.join() + '</m:ResponseMessages></m:' + operation + 'Response></s:Body></s:Envelope>'
    }

    private static void reply( HttpExchange exchange, int status, String xml ) {
        send( exchange, status, "text/xml; charset=utf-8", xml.getBytes( "UTF-8" ) )
    }
}
