/*
 * Drives SystemServlet through StandIns.get with query strings, checking the password check, the
 * status report and the commands that list, read and delete calendar entries, appointments, sync
 * records and tasks. Replies of JSON commands are parsed; plain-text replies such as "Deleted" or
 * "Not found" are compared as they stand. Item ids in query values are sent Base64-encoded and
 * then URL-encoded.
 */
package com.cyteto.excomm.servlet

import com.cyteto.excomm.worker.Task
import com.cyteto.excomm.worker.TaskType
import com.cyteto.syncengine.GSyncMessage
import com.cyteto.syncengine.MessageType
import de.projectile.restclient.sync.GSyncInfo
import groovy.json.JsonSlurper
import org.junit.Test

import static com.cyteto.excomm.StandIns.*

class SystemServletTest {

    static Object json( String query ) {
        // JsonSlurper throws on an empty or plain-text body, so this helper fits only commands
        // that answer JSON.
        return new JsonSlurper().parseText( get( query ).body )
    }

    /** Base64, then URL-encoded as a query value, so the padding '=' travels as %3D. */
    static String base64( String id ) {
        // The characters '+', '/' and '=' of Base64 are escaped, so the servlet gets the encoded
        // id intact.
        return URLEncoder.encode( id.getBytes( "UTF-8" ).encodeBase64().toString(), "UTF-8" )
    }

    @Test
    void requestsWithoutTheWebGuiPasswordGet401() {
        // A null password sends no credentials, "wrong" sends bad ones; both must get 401, an
        // empty body and a Basic challenge.
        [ null, "wrong" ].each { String password ->
            Map reply = get( "cmd=modules", password )
            assert reply.status == 401 && reply.body == ""
            assert reply.headers[ "WWW-Authenticate" ].startsWith( "Basic" )
        }
        assert json( "cmd=modules" ) == [ "main" ]
    }

    @Test
    void expiredLicenceKeepsTheSystemStopped() {
        get( "cmd=restart" )
        Map reply = json( "cmd=status" )
        assert reply.status.license == "INVALID" && reply.status.config == "OK" && !reply.status.running
        assert !reply.ok && reply.color == "red"
        assert json( "cmd=cronInfo" ).collect { [ it.module, it.message ] } == [ [ "main", "NO CRON" ] ]
    }

    @Test
    void accountsAreTheConfiguredMailboxes() {
        // addWildcard puts a "*" entry before the configured accounts.
        List accounts = json( "cmd=accounts&module=main&addWildcard=true" )
        assert accounts.collect { [ it.email, it.status ] } ==
                [ [ "*", "VALID" ], [ "anna@example.com", "VALID" ], [ "ben@example.com", "VALID" ] ]
    }

    @Test
    void calendarEntryCommandsReadAndDeleteProjectileEntries() {
        String id = newEntry( "E2", "Entry for the servlet", 11 )
        // Listing is filtered by account: the entry of E2 shows for the second account only.
        assert json( "cmd=calendarEntries&module=main&account=ben@example.com" )*.id.contains( id )
        assert !json( "cmd=calendarEntries&module=main&account=anna@example.com" )*.id.contains( id )
        assert json( "cmd=calendarEntry&module=main&id=${base64( id )}" ).description == "Entry for the servlet"
        assert get( "cmd=deleteCalendarEntry&module=main&calendarEntryId=${base64( id )}" ).body == "Deleted"
        // After deletion the same lookup answers "Not found".
        assert get( "cmd=calendarEntry&module=main&id=${base64( id )}" ).body == "Not found"
    }

    @Test
    void appointmentCommandsReadAndDeleteExchangeAppointments() {
        String id = newAppointment( "ben@example.com", "Appointment for the servlet", 17 )
        assert json( "cmd=appointments&module=main&account=ben@example.com" ).find { it.id == id }.subject == "Appointment for the servlet"
        // The account "*" collects appointments of all accounts; unique keeps the first occurrence
        // of each.
        assert json( "cmd=appointments&module=main&account=*" )*.account.unique() == [ "anna@example.com", "ben@example.com" ]
        Map appointment = json( "cmd=appointment&module=main&appointmentId=${base64( id )}" )
        assert appointment.organizer.address == "ben@example.com" && appointment.appointmentState == 0
        assert get( "cmd=deleteAppointment&module=main&appointmentId=${base64( id )}" ).body == "Deleted"
        assert get( "cmd=appointment&module=main&appointmentId=${base64( id )}" ).body == "Not found"
    }

    @Test
    void syncInfoCommandsShowMappingsMessagesAndConflicts() {
        String id = newEntry( "E1", "Mapped entry", 7 )
        perform( TaskType.SyncProjectileItem, id )
        Map mapping = json( "cmd=mappings&module=main" ).find { it.internalEntityId == id }
        assert json( "cmd=mapping&module=main&mappingId=${mapping.id}" ).externalEntityId == mapping.externalEntityId

        def backend = context( null ).projectileBackend
        // A message is created directly through the backend, bypassing sync.
        String messageId = backend.createMessage( new GSyncMessage( id, null, MessageType.ERROR, "disk full" ) ).id
        List messages = json( "cmd=messages&module=main" )
        assert messages.find { it.id == messageId }.messageText == "disk full"
        // Mapping records are kept out of the message list.
        assert !messages*.messageClass.contains( "MAPPING" )
        assert json( "cmd=message&module=main&messageId=${messageId}" ).internalEntityId == id
        assert get( "cmd=deleteMessage&module=main&messageId=${messageId}" ).body == "Deleted"
        assert get( "cmd=message&module=main&messageId=${messageId}" ).body == "Not found"

        // A raw CONFLICT record; the conflict command shows the module name as its
        // interfaceInstance.
        String conflictId = context( null ).syncInfoManager.insert( new GSyncInfo( messageClass: "CONFLICT", internalEntityId: id ) )
        assert json( "cmd=conflict&module=main&conflictId=${conflictId}" ).interfaceInstance == "main"
        get( "cmd=deleteMessage&module=main&mode=all" )
        assert json( "cmd=conflicts&module=main" ) == []
    }

    @Test
    void taskCommandsQueueShowAndDeleteTasks() {
        assert get( "cmd=addTask&module=main&task=SyncExchange" ).body == "OK"
        // Queuing the same task again answers DUPLICATE.
        assert get( "cmd=addTask&module=main&task=SyncExchange" ).body == "DUPLICATE"
        assert get( "cmd=syncCalendarEntry&module=main&calendarEntryId=${base64( 'C1' )}" ).body == "OK"
        // The id holds '/' and '+', which Base64 and URL encoding must carry unchanged into the
        // task list.
        assert get( "cmd=syncAppointment&module=main&appointmentId=${base64( 'A/1+' )}" ).body == "OK"
        List tasks = json( "cmd=tasks" )
        assert tasks.collect { [ it.type, it.itemId, it.status ] }.containsAll( [
                [ "SyncExchange", null, "WAITING" ], [ "SyncProjectileItem", "C1", "WAITING" ], [ "SyncExchangeItem", "A/1+", "WAITING" ] ] )
        tasks.each { Map task ->
            assert json( "cmd=task&taskId=${task.id}" ).type == task.type
            assert get( "cmd=deleteTask&taskId=${task.id}" ).body == "DELETED"
        }
        // A task already deleted answers NOT FOUND.
        assert json( "cmd=tasks" ) == [] && get( "cmd=deleteTask&taskId=${tasks[ 0 ].id}" ).body == "NOT FOUND"

        // perform runs the task to the end, so it is finished and nothing is executing.
        Task done = perform( TaskType.SyncProjectileItem, "gone" )
        assert json( "cmd=executingTasks" ) == []
        assert json( "cmd=finishedTasks" )[ 0 ].id == done.id
        assert json( "cmd=task&taskId=${done.id}" ).status == "FINISHED"
        // synclog returns entries after clearPosition: one below the task's id gives just this
        // task's entry, the id itself gives none.
        assert json( "cmd=synclog&clearPosition=${done.id - 1}" ).collect { [ it.id, it.action, it.message ] } ==
                [ [ done.id, "ERROR_ITEM_NOT_FOUND", "gone" ] ]
        assert json( "cmd=synclog&clearPosition=${done.id}" ) == []
    }
}
