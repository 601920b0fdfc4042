/*
 * Replacement of the Projectile REST client (de.projectile), written for this project from its
 * callers; it talks JSON over HTTP to the server named by RestConfig.
 */
package de.projectile.restclient.team

import de.projectile.api.team.CalendarEntry

class GCalendarEntry implements CalendarEntry {

    String id
    long timestamp
    String type
    Date start
    Date end
    String description
    List<String> employees = []
    String timeEntry_Category
    String timeEntry_Name
    boolean timeEntry_Private
    String timeEntry_Text1
    String action_Note
    String meeting_Notes
    String todo_Note
    String job_Note
}
