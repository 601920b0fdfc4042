/*
 * End-to-end sync tests: each creates or changes items through the Projectile client or the EWS
 * API, runs a sync task through perform, then checks both the SyncAction values in the task log
 * and the raw records held by the local servers. A Projectile calendar entry is the west side and
 * an Exchange appointment the east side; their link is a MAPPING record and an unresolved clash a
 * CONFLICT record, both kept in the Projectile server's syncinfos. All tests share one Excomm and
 * one pair of servers, so each creates its own items and looks them up by id rather than assuming
 * an empty store.
 */
package com.cyteto.excomm

import com.cyteto.excomm.config.Config
import com.cyteto.excomm.config.XmlLoader
import com.cyteto.excomm.sync.exchange.AppointmentManager
import com.cyteto.excomm.sync.exchange.ExchangeAppointmentItem
import com.cyteto.excomm.worker.Task
import com.cyteto.excomm.worker.TaskStatus
import com.cyteto.excomm.worker.TaskType
import com.cyteto.syncengine.StoreException
import com.cyteto.syncengine.SyncAction
import de.projectile.api.team.CalendarEntry
import de.projectile.restclient.team.GCalendarEntry
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceRequestException
import microsoft.exchange.webservices.data.core.service.item.Appointment
import org.junit.Test
import standin.ExchangeServer

import static com.cyteto.excomm.StandIns.*

class SyncTest {

    // Returns the MAPPING record whose internal id is the entry id, or null, which tests use to
    // show a mapping was removed.
    static Map mapping( String entryId ) {
        return projectile.store.syncinfos.values().find { it.messageClass == "MAPPING" && it.internalEntityId == entryId }
    }

    static void changeEntry( String id, String description ) {
        // The change goes through the client, so the server sees it as a normal user edit.
        def manager = context( null ).calendarEntryManager
        CalendarEntry entry = manager.get( id )
        entry.description = description
        manager.update( entry )
    }

    static void changeAppointment( String email, String id, String subject ) {
        def manager = context( email ).appointmentManager
        def appointment = manager.get( id )
        appointment.subject = subject
        manager.update( appointment )
    }

    @Test
    void projectileEntryIsCreatedChangedAndDeletedInExchange() {
        excomm()
        String id = newEntry( "E2", "Workshop planning", 10 )

        // The first sync of a new entry must create the appointment; its id becomes the mapping's
        // externalEntityId.
        assert perform( TaskType.SyncProjectileItem, id ).log*.action == [ SyncAction.CREATED_EAST ]
        Map appointment = exchange.appointments[ mapping( id ).externalEntityId ]
        assert appointment.mailbox == "ben@example.com" && appointment.subject == "Workshop planning"
        // Employee E2's entry lands in the second account's mailbox, with that account as its only
        // attendee.
        assert appointment.attendees == [ "ben@example.com" ]

        changeEntry( id, "Workshop agenda" )
        assert perform( TaskType.SyncProjectileItem, id ).log*.action == [ SyncAction.UPDATED_EAST ]
        // The map read earlier is the server's own record, so it already shows the new subject.
        assert appointment.subject == "Workshop agenda"

        def manager = context( "ben@example.com" ).appointmentManager
        // Deleting the appointment in Exchange and syncing the entry removes the entry and its
        // mapping in Projectile.
        manager.delete( manager.get( appointment.id ) )
        assert perform( TaskType.SyncProjectileItem, id ).log*.action == [ SyncAction.DELETED_WEST ]
        assert !projectile.store.calendarentries.containsKey( id ) && mapping( id ) == null
    }

    @Test
    void exchangeAppointmentIsCreatedChangedAndDeletedInProjectile() {
        String id = newAppointment( "anna@example.com", "Supplier visit", 13 )

        Task created = perform( TaskType.SyncExchangeItem, id )
        assert created.log*.action == [ SyncAction.CREATED_WEST ]
        // The westId of the logged mapping is the key of the new entry in the Projectile store.
        Map entry = projectile.store.calendarentries[ created.log[ 0 ].mapping.westId ]
        assert entry.type == "TimeEntry" && entry.timeEntry_Name == "Supplier visit" && entry.employees == [ "E1" ]
        // The server stores start as epoch millis, hence the comparison with Date.time.
        assert entry.start == tomorrowAt( 13 ).time

        changeAppointment( "anna@example.com", id, "Supplier visit moved" )
        assert perform( TaskType.SyncExchangeItem, id ).log*.action == [ SyncAction.UPDATED_WEST ]
        // The changed subject must come back as the entry's description.
        assert projectile.store.calendarentries[ entry.id ].description == "Supplier visit moved"

        // Deleting the entry and syncing the appointment must delete the appointment in Exchange.
        context( null ).calendarEntryManager.delete( entry.id as String )
        assert perform( TaskType.SyncExchangeItem, id ).log*.action == [ SyncAction.DELETED_EAST ]
        assert !exchange.appointments.containsKey( id )
    }

    @Test
    void changesOnBothSidesAreLoggedAndResolvedByTheReply() {
        String id = newEntry( "E1", "Budget talk", 8 )
        perform( TaskType.SyncProjectileItem, id )
        String appointmentId = mapping( id ).externalEntityId
        changeEntry( id, "Budget talk (Projectile)" )
        changeAppointment( "anna@example.com", appointmentId, "Budget talk (Exchange)" )

        // Both sides changed since the last sync, so the sync only logs a conflict and a CONFLICT
        // record names both ids.
        assert perform( TaskType.SyncProjectileItem, id ).log*.action == [ SyncAction.CONFLICT_LOGGED ]
        Map conflict = projectile.store.syncinfos.values().find { it.messageClass == "CONFLICT" && it.internalEntityId == id }
        assert conflict.externalEntityId == appointmentId
        assert get( "cmd=conflicts&module=main" ).body.contains( appointmentId )

        // win=P stores the resolution; the next sync applies the Projectile text to the
        // appointment and removes the CONFLICT record.
        assert get( "cmd=resolveConflict&module=main&messageId=${conflict.id}&win=P" ).body == "Resolve info was stored."
        assert perform( TaskType.SyncProjectileItem, id ).log*.action == [ SyncAction.CONFLICT_RESOLVED_WEST_WINS ]
        assert exchange.appointments[ appointmentId ].subject == "Budget talk (Projectile)"
        assert !projectile.store.syncinfos.containsKey( conflict.id )

        changeEntry( id, "Budget talk, second round" )
        changeAppointment( "anna@example.com", appointmentId, "Budget talk, round two" )
        // A second conflict, raised this time from the Exchange side.
        perform( TaskType.SyncExchangeItem, appointmentId )
        get( "cmd=resolveConflict&module=main&mode=all" )
        // After mode=all resolved every open conflict, the next sync lets the Exchange subject win
        // and writes it into the entry.
        assert perform( TaskType.SyncExchangeItem, appointmentId ).log*.action == [ SyncAction.CONFLICT_RESOLVED_EAST_WINS ]
        assert projectile.store.calendarentries[ id ].description == "Budget talk, round two"
    }

    @Test
    void typesOutsideTheImportListOnlyFlowToExchange() {
        // A Meeting entry is still exported to Exchange, as the first sync shows.
        String id = context( null ).calendarEntryManager.insert( new GCalendarEntry( type: "Meeting", employees: [ "E2" ],
                description: "Sprint review", start: tomorrowAt( 14 ), end: tomorrowAt( 15 ) ) )
        assert perform( TaskType.SyncProjectileItem, id ).log*.action == [ SyncAction.CREATED_EAST ]
        String appointmentId = mapping( id ).externalEntityId
        changeAppointment( "ben@example.com", appointmentId, "Sprint review in Exchange" )
        // A change to it on the Exchange side is IGNORED, and the entry keeps its description.
        assert perform( TaskType.SyncExchangeItem, appointmentId ).log*.action == [ SyncAction.IGNORED ]
        assert projectile.store.calendarentries[ id ].description == "Sprint review"
    }

    @Test
    void entryEndingAtMidnightBecomesAWholeDayAndComesBackUnchanged() {
        // Start equal to end at midnight marks an entry for the whole day.
        Date midnight = tomorrowAt( 0 )
        String id = context( null ).calendarEntryManager.insert( new GCalendarEntry( type: "TimeEntry", employees: [ "E1" ],
                description: "Offsite", timeEntry_Name: "Offsite", start: midnight, end: midnight ) )
        perform( TaskType.SyncProjectileItem, id )
        String appointmentId = mapping( id ).externalEntityId
        Map appointment = exchange.appointments[ appointmentId ]
        Calendar nextDay = Calendar.instance
        nextDay.time = midnight
        nextDay.add( Calendar.DAY_OF_MONTH, 1 )
        // In Exchange it spans midnight to the next midnight; Calendar.add moves by a calendar
        // day, so days with a clock change still line up.
        assert appointment.start == midnight.time && appointment.end == nextDay.timeInMillis

        changeAppointment( "anna@example.com", appointmentId, "Offsite day" )
        assert perform( TaskType.SyncExchangeItem, appointmentId ).log*.action == [ SyncAction.UPDATED_WEST ]
        Map entry = projectile.store.calendarentries[ id ]
        // On the way back start and end both return to the same midnight rather than the next day.
        assert entry.description == "Offsite day" && entry.start == midnight.time && entry.end == midnight.time
    }

    @Test
    void moduleRunsSyncEveryAccountOfTheModule() {
        excomm()
        String entryId = newEntry( "E1", "Code review", 16 )
        // A module run logs every item it sees; safe navigation is needed because some log entries
        // carry no mapping.
        assert perform( TaskType.SyncProjectile, null ).log.find { it.mapping?.westId == entryId }.action == SyncAction.CREATED_EAST

        String appointmentId = newAppointment( "ben@example.com", "Lunch with client", 12 )
        List log = perform( TaskType.SyncExchange, null ).log
        assert log.find { it.mapping?.eastId == appointmentId }.action == SyncAction.CREATED_WEST
        // The entry mapped earlier in this test already has its appointment, so the Exchange run
        // reports NONE for it.
        assert log.find { it.mapping?.westId == entryId }.action == SyncAction.NONE
    }

    @Test
    void unreachableExchangeFailsTheSyncInsteadOfDeletingTheMapping() {
        excomm()
        // A second Exchange server with the same data; the config copy, context and manager point
        // at it, so stopping it leaves the shared server running.
        ExchangeServer server = new ExchangeServer( 0, new File( "stubs/data/exchange.json" ) )
        server.start()
        Config config = XmlLoader.load( new StringReader(
                configFile.text.replace( "localhost:" + exchange.port, "localhost:" + server.port ) ) )
        ExecutionContext offline = new ExecutionContext( excomm(), config.findModule( "main" ), "anna@example.com" )
        AppointmentManager manager = offline.appointmentManager
        String id = newAppointment( "anna@example.com", "Kept while offline", 6, manager )
        // Syncing the appointment creates its entry; the westId of the new mapping is the entry's
        // id.
        String entryId = offline.syncEngine.syncEast( new ExchangeAppointmentItem( manager.get( id ) ) ).mapping.westId
        // The entry is removed and the appointment fetched while the server still runs, for use
        // after it stops.
        context( null ).calendarEntryManager.delete( entryId )
        Appointment appointment = manager.get( id )
        server.stop()

        try {
            // Shows the server is unreachable: a fetch must throw ServiceRequestException.
            manager.get( id )
            assert false
        }
        catch ( ServiceRequestException expected ) {}
        try {
            // Sync must then fail with StoreException instead of handling the missing entry, and
            // the mapping stays.
            offline.syncEngine.syncEast( new ExchangeAppointmentItem( appointment ) )
            assert false
        }
        catch ( StoreException expected ) {}
        assert mapping( entryId ) != null
    }

    @Test
    void failingTaskStillEndsFinished() {
        // Module "unknown" is not in the config, so the task fails; it must still end FINISHED and
        // sit in the finished list, not the executing one, compared by identity with is().
        Task task = new Task( "unknown", TaskType.SyncProjectileItem, ItemType.CalendarEntry, "C1" )
        excomm().perform( task )
        assert task.status == TaskStatus.FINISHED
        assert excomm().finishedTasks.any { it.is( task ) } && !excomm().executingTasks.any { it.is( task ) }
    }

    @Test
    void singleItemTasksReportUnknownItemsAndEntriesWithoutAccount() {
        // Ids unknown on either side give ERROR_ITEM_NOT_FOUND.
        assert perform( TaskType.SyncProjectileItem, "missing" ).log*.action == [ SyncAction.ERROR_ITEM_NOT_FOUND ]
        assert perform( TaskType.SyncExchangeItem, "missing" ).log*.action == [ SyncAction.ERROR_ITEM_NOT_FOUND ]
        // Employee E3's entry matches no account of the module, so nothing is synced.
        String id = newEntry( "E3", "Not synced", 9 )
        assert perform( TaskType.SyncProjectileItem, id ).log*.action == [ SyncAction.NO_ACCOUNT_FOUND_FOR_ITEM ]
    }
}
