/*
 * Replacement of the Projectile REST client (de.projectile), written for this project from its
 * callers; it talks JSON over HTTP to the server named by RestConfig.
 */
package de.projectile.restclient.team

import de.projectile.api.team.CalendarEntry
import de.projectile.restclient.EntityManager
import de.projectile.restclient.RestConfig

class CalendarEntryManager extends EntityManager<CalendarEntry> {

    CalendarEntryManager( RestConfig restConfig ) {
        super( restConfig, "calendarentries", GCalendarEntry )
    }

    /**
     * The employee's entries that overlap the time from start to end.
     */
    List<CalendarEntry> findAllBetween( String employeeId, Date start, Date end ) {
        return find( [ employees: employeeId, from: start.time, to: end.time ] )
    }
}
