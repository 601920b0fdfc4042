/*
 * Shared fixture for all tests: it starts the local Projectile and Exchange servers once on free
 * ports, writes a copy of the example config pointing at them, and offers helpers that create
 * calendar entries and appointments, run tasks and drive the servlet. excomm() has to run before
 * anything reads projectile, exchange or configFile, since these stay null until then. Every call
 * returns Excomm.instance, so the servers' data and Excomm's state carry over from test to test
 * within one JVM.
 */
package com.cyteto.excomm

import com.cyteto.excomm.servlet.SystemServlet
import com.cyteto.excomm.worker.Task
import com.cyteto.excomm.worker.TaskType
import de.projectile.restclient.team.GCalendarEntry
import microsoft.exchange.webservices.data.core.service.item.Appointment
import standin.ExchangeServer
import standin.ProjectileServer

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

/**
 * Test helper: starts both stand-ins once on free ports and points Excomm at them through a copy
 * of the example config. The licence stays as it is, so work starts at Excomm.perform.
 */
class StandIns {

    /**
     * Null until the first excomm() call, which also makes it the flag that the servers have been
     * started.
     */
    static ProjectileServer projectile
    static ExchangeServer exchange
    static File configFile

    /**
     * Synchronized so that two first calls cannot start the servers twice.
     */
    static synchronized Excomm excomm() {
        if ( projectile == null ) {
            // Port 0 lets the server pick a free port, read back later through port; its data
            // comes from the JSON file under stubs/data.
            projectile = new ProjectileServer( 0, new File( "stubs/data/projectile.json" ) )
            projectile.start()
            exchange = new ExchangeServer( 0, new File( "stubs/data/exchange.json" ) )
            exchange.start()
            configFile = new File( File.createTempDir(), "excomm.xml" )
            // The example config from the classpath gets its two local addresses rewritten, e.g.
            // with the Projectile server on port 40123 "localhost:8081" becomes "localhost:40123".
            configFile.text = StandIns.getResource( "/excomm.xml.example" ).text
                    .replace( "localhost:8081", "localhost:" + projectile.port )
                    .replace( "localhost:8082", "localhost:" + exchange.port )
            // Set before Excomm.instance is read below, since this property names the config file
            // that Excomm loads.
            System.setProperty( "com.cyteto.excomm.configFile", configFile.path )
        }
        return Excomm.instance
    }

    static ExecutionContext context( String email ) {
        // Every context belongs to module "main"; a null email gives a context not tied to one
        // account.
        return excomm().createExecutionContext( email, "main" )
    }

    static Task perform( TaskType type, String itemId ) {
        // The item type is set only with an item id; whole-module runs pass null for both.
        Task task = new Task( "main", type, itemId == null ? null : ItemType.CalendarEntry, itemId )
        // perform returns after the task has run, so the caller can read its log at once.
        excomm().perform( task )
        return task
    }

    static Date tomorrowAt( int hour ) {
        Calendar calendar = Calendar.instance
        calendar.add( Calendar.DAY_OF_MONTH, 1 )
        // Sets the hour and zeroes minute, second and millisecond, so tomorrowAt(13) is
        // 13:00:00.000 local time tomorrow and tests can compare it with stored millis.
        [ ( Calendar.HOUR_OF_DAY ): hour, ( Calendar.MINUTE ): 0, ( Calendar.SECOND ): 0, ( Calendar.MILLISECOND ): 0 ].each { field, value ->
            calendar.set( field, value )
        }
        return calendar.time
    }

    /** A TimeEntry for tomorrow, written through the Projectile client. */
    static String newEntry( String employeeId, String description, int hour ) {
        // Returns the id assigned by insert; the entry lasts one hour from the given hour.
        return context( null ).calendarEntryManager.insert( new GCalendarEntry( type: "TimeEntry",
                employees: [ employeeId ], description: description, timeEntry_Name: description,
                timeEntry_Category: "Intern", start: tomorrowAt( hour ), end: tomorrowAt( hour + 1 ) ) )
    }

    /** An appointment for tomorrow in the account's calendar, written through the EWS API. */
    static String newAppointment( String email, String subject, int hour, def manager = context( email ).appointmentManager ) {
        // The manager defaults to the account's own context; a caller may pass one bound to
        // another server.
        Appointment appointment = manager.createNew()
        appointment.subject = subject
        appointment.start = tomorrowAt( hour )
        appointment.end = tomorrowAt( hour + 1 )
        return manager.insert( appointment )
    }

    /** Runs one servlet GET; returns status, headers and body. */
    static Map get( String query, String password = "admin" ) {
        excomm()
        // Status stays 200 unless sendError is called.
        Map result = [ status: 200, headers: [:] ]
        StringWriter body = new StringWriter()
        // Groovy map coercion implements only the methods the servlet uses; every header returns
        // Basic credentials for user admin with the given password, or null when the password is
        // null.
        HttpServletRequest request = [
                getHeader: { String name ->
                    password == null ? null : "Basic " + "admin:${password}".getBytes( "UTF-8" ).encodeBase64()
                },
                getQueryString: { query } ] as HttpServletRequest
        // The response stores headers and error codes in the result map and hands out an
        // autoflushing writer into body.
        HttpServletResponse response = [
                setHeader: { String name, String value -> result.headers[ name ] = value },
                sendError: { int status -> result.status = status },
                getWriter: { new PrintWriter( body, true ) } ] as HttpServletResponse
        new SystemServlet().doGet( request, response )
        // Trimmed so callers can compare bodies without a trailing line break.
        result.body = body.toString().trim()
        return result
    }
}
