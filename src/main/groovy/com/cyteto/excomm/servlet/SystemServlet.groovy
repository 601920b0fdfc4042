/*
 * Serves a password-protected administrative HTTP GET interface over the running Excomm singleton.
 * Each request must carry Basic credentials whose password matches the configured hash, and then
 * the query string's cmd parameter picks one handler method. Most handlers build an
 * ExecutionContext for the requested module and take a manager from it: the SyncInfoManager for
 * mapping, conflict and other sync messages, the appointment manager for Exchange appointments, or
 * the calendar entry manager for Projectile entries. Other handlers read or change the task queue,
 * the finished and executing task lists, and the module accounts. Replies are JSON or short plain
 * text, and errors after authentication are written into the body as the exception message rather
 * than as an HTTP error status.
 */
package com.cyteto.excomm.servlet

import com.google.common.base.Splitter
import com.cyteto.excomm.Excomm
import com.cyteto.excomm.ExecutionContext
import com.cyteto.excomm.ItemType
import com.cyteto.excomm.config.ModuleConfig
import com.cyteto.excomm.status.Status
import com.cyteto.excomm.sync.exchange.Account
import com.cyteto.excomm.sync.exchange.AccountManager
import com.cyteto.excomm.sync.exchange.AppointmentManager
import com.cyteto.excomm.sync.exchange.ExchangeUtils
import com.cyteto.excomm.sync.projectile.EmailManager
import com.cyteto.excomm.utils.ExcommUtils
import com.cyteto.excomm.utils.PasswordHash
import com.cyteto.excomm.worker.QueueReply
import com.cyteto.excomm.worker.Task
import com.cyteto.excomm.worker.TaskType
import com.cyteto.syncengine.ConflictResolution
import com.cyteto.syncengine.MessageType
import com.cyteto.syncengine.SyncResult
import com.cyteto.v20.J

import de.projectile.api.sync.SyncInfo
import de.projectile.api.team.CalendarEntry
import de.projectile.restclient.sync.GSyncInfo
import de.projectile.restclient.sync.SyncInfoManager
import de.projectile.restclient.team.CalendarEntryManager

import groovy.json.JsonOutput

import javax.servlet.ServletException
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import microsoft.exchange.webservices.data.core.service.item.Appointment
import microsoft.exchange.webservices.data.property.complex.Attendee

import org.apache.log4j.Logger

/**
 * One servlet handles every admin command. It keeps no per-request state besides its logger, so
 * all shared state lives in the Excomm singleton returned by getExcomm().
 */
class SystemServlet extends HttpServlet {

    /**
     * Used only by the credential parsing; the command handlers print to stdout and stderr
     * instead.
     */
    Logger logger = Logger.getLogger( SystemServlet.class )

    @Override
    void doGet( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {
        try {

            // Replies show live queue and sync state, so these three headers stop browsers and
            // proxies from serving an older answer.
            response.setHeader( "Cache-control", "no-cache, no-store" )
            response.setHeader( "Pragma", "no-cache" )
            response.setHeader( "Expires", "-1" )

            Credentials credentials = getCredentials( request )
            // A missing or malformed header gives null credentials. That case and a wrong password
            // both get a 401 with a Basic challenge, which makes a browser prompt for login.
            if ( credentials == null || !credentialsValid( credentials ) ) {
                response.setHeader( "WWW-Authenticate", "Basic realm=\"Excomm\"" )
                response.sendError( HttpServletResponse.SC_UNAUTHORIZED )
                return
            }

            String query = request.getQueryString()
            // Turns the query into a map, for example "cmd=mapping&module=A&mappingId=x%2By"
            // becomes cmd=mapping, module=A, mappingId=x+y. limit(2) keeps later '=' characters
            // inside the value, such as base64 padding. The Guava map splitter throws on a pair
            // without '=' and on a repeated key, and the outer catch reports that message.
            // URLDecoder turns a bare '+' into a space, so base64 values must send '+' as %2B.
            Map queries = Splitter.on( "&" )
                    .trimResults()
                    .withKeyValueSeparator( Splitter.on( "=" ).limit( 2 ) )
                    .split( query )
                    .collectEntries { key, value -> [ key, URLDecoder.decode( value, "UTF-8" ) ] }

            String cmd = queries.get( "cmd" )
            // A request with no cmd parameter gets a plain-text notice with status 200.
            if ( cmd != null ) {
                switch ( cmd ) {
                    case "status":
                        status( request, response )
                        break
                    case "cronInfo":
                        cronInfo( request, response )
                        break
                    case "stop":
                        stop( request, response )
                        break
                    case "start":
                        start( request, response )
                        break
                    case "restart":
                        restart( request, response )
                        break
                    case "mappings":
                        String module = queries.get( "module" )
                        mappings( request, response, module )
                        break
                    case "mapping":
                        String mappingId = queries.get( "mappingId" )
                        String module = queries.get( "module" )
                        mapping( request, response, module, mappingId )
                        break
                    case "synclog":
                        // A missing or non-numeric clearPosition throws here, and the outer catch
                        // writes the exception message.
                        int clearPosition = Integer.valueOf( queries.get( "clearPosition" ) )
                        synclog( request, response, clearPosition )
                        break
                    case "conflicts":
                        String module = queries.get( "module" )
                        conflicts( request, response, module )
                        break
                    case "conflict":
                        String conflictId = queries.get( "conflictId" )
                        String module = queries.get( "module" )
                        conflict( request, response, module, conflictId )
                        break
                    case "messages":
                        String module = queries.get( "module" )
                        String filter = queries.get( "filter" )
                        messages( request, response, module, filter )
                        break
                    case "message":
                        String messageId = queries.get( "messageId" )
                        String module = queries.get( "module" )
                        message( request, response, module, messageId )
                        break
                    case "deleteMessage":
                        String messageId = queries.get( "messageId" )
                        String module = queries.get( "module" )
                        String mode = queries.get( "mode" )
                        deleteMessage( request, response, module, mode, messageId )
                        break
                    case "appointments":
                        String module = queries.get( "module" )
                        String account = queries.get( "account" )
                        appointments( request, response, module, account )
                        break
                    case "appointment":
                        String module = queries.get( "module" )
                        String appointmentId = queries.get( "appointmentId" ) // base64-encoded
                        // Appointment and calendar entry ids arrive base64-encoded and are decoded
                        // before any lookup or queueing. The following cases do the same.
                        appointmentId = ExcommUtils.decode64( appointmentId )
                        appointment( request, response, module, appointmentId )
                        break
                    case "syncAppointment":
                        String module = queries.get( "module" )
                        String appointmentId = queries.get( "appointmentId" ) // base64-encoded
                        appointmentId = ExcommUtils.decode64( appointmentId )
                        syncAppointment( request, response, module, appointmentId )
                        break
                    case "deleteAppointment":
                        String module = queries.get( "module" )
                        String appointmentId = queries.get( "appointmentId" ) // base64-encoded
                        appointmentId = ExcommUtils.decode64( appointmentId )
                        deleteAppointment( request, response, module, appointmentId )
                        break
                    case "calendarEntries":
                        String module = queries.get( "module" )
                        String account = queries.get( "account" )
                        calendarEntries( request, response, module, account )
                        break
                    case "calendarEntry":
                        String module = queries.get( "module" )
                        // This single-entry lookup reads the parameter "id", while
                        // deleteCalendarEntry and syncCalendarEntry read "calendarEntryId".
                        String calendarEntryId = queries.get( "id" ) // base64-encoded
                        calendarEntryId = ExcommUtils.decode64( calendarEntryId )
                        calendarEntry( request, response, module, calendarEntryId )
                        break
                    case "deleteCalendarEntry":
                        String module = queries.get( "module" )
                        String calendarEntryId = queries.get( "calendarEntryId" ) // base64-encoded
                        calendarEntryId = ExcommUtils.decode64( calendarEntryId )
                        deleteCalendarEntry( request, response, module, calendarEntryId )
                        break
                    case "syncCalendarEntry":
                        String module = queries.get( "module" )
                        String calendarEntryId = queries.get( "calendarEntryId" ) // base64-encoded
                        calendarEntryId = ExcommUtils.decode64( calendarEntryId )
                        syncCalendarEntry( request, response, module, calendarEntryId )
                        break
                    case "modules":
                        modules( request, response )
                        break
                    case "accounts":
                        String module = queries.get( "module" )
                        String addWildcard = queries.get( "addWildcard" )
                        // Only the presence of addWildcard counts. It still needs an '=' (for
                        // example "addWildcard=1"), because the splitter rejects a bare key.
                        accounts( request, response, module, addWildcard != null )
                        break
                    case "resolveConflict":
                        String messageId = queries.get( "messageId" )
                        String module = queries.get( "module" )
                        // win=P means the Projectile side wins. Any other or missing value means
                        // the Exchange side wins. mode=all applies the choice to every conflict
                        // and ignores messageId.
                        boolean projectileWins = J.equal( queries.get( "win" ), "P" )
                        boolean all = J.equal( queries.get( "mode" ), "all" )
                        resolveConflict( request, response, module, messageId, projectileWins, all )
                        break
                    case "tasks":
                        tasks( request, response )
                        break
                    case "task":
                        String taskId = queries.get( "taskId" )
                        task( request, response, taskId )
                        break
                    case "finishedTasks":
                        finishedTasks( request, response )
                        break
                    case "executingTasks":
                        executingTasks( request, response )
                        break
                    case "addTask":
                        String task = queries.get( "task" )
                        String module = queries.get( "module" )
                        addTask( request, response, module, task )
                        break
                    case "deleteTask":
                        String taskId = queries.get( "taskId" )
                        deleteTask( request, response, taskId )
                        break
                    default:
                        // Unknown commands also answer with status 200; only the body says the
                        // command was not found.
                        response.getWriter().println( "No such command: '${cmd}'" )
                }
            }
            else {
                response.getWriter().println( "No command given" )
            }
        }
        catch ( Exception ex ) {
            // Catches whatever a handler lets escape. The message goes to the client and the stack
            // trace goes to stderr, and no error status is set.
            response.getWriter().println( ex.message )
            ex.printStackTrace()
        }
    }

    /**
     * stop, start and restart write no body, so the client only sees an empty reply once the call
     * returns.
     */
    def stop( HttpServletRequest request, HttpServletResponse response ) {
        getExcomm().stop()
    }

    def start( HttpServletRequest request, HttpServletResponse response ) {
        getExcomm().start( false )
    }

    def restart( HttpServletRequest request, HttpServletResponse response ) {
        // Restart is a plain stop followed by start on the same singleton, in that order and
        // within this request.
        getExcomm().stop()
        getExcomm().start( false )
    }

    /**
     * Lists sync records of class MAPPING for a module. The manager comes from a context with no
     * account, so the query is module-wide.
     */
    def mappings( HttpServletRequest request, HttpServletResponse response, String module ) {
        Excomm excomm = getExcomm()
        ExecutionContext context = excomm.createExecutionContext( null, module )
        SyncInfoManager syncInfoManager = context.syncInfoManager
        // Raised before findLike so that up to 10000 records come back. messages, conflicts,
        // deleteMessage and resolveConflict set the same limit before their own bulk queries.
        syncInfoManager.maxEntryCount = 10000
        List syncInfos = syncInfoManager.findLike(
                messageClass: "MAPPING"
        )
        response.getWriter().println( JsonOutput.toJson( syncInfos ) )
    }

    def status( HttpServletRequest request, HttpServletResponse response ) {
        // testSystem() runs the checks for this request. The reply holds the Status object,
        // serialized by its properties, next to its ok() and color() results, in that key order.
        Status status = getExcomm().testSystem()
        LinkedHashMap reply = [
            status: status,
            ok: status.ok(),
            color: status.color()
        ]
        response.getWriter().println( JsonOutput.toJson( reply ) )
    }

    def cronInfo( HttpServletRequest request, HttpServletResponse response ) {
        Excomm excomm = getExcomm()
        List cronInfo = []
        // Gives one cron info entry per configured module, in config order.
        excomm.config.modules.each { ModuleConfig module ->
            cronInfo.add( getExcomm().calculateCronInfo( module ) )
        }
        response.getWriter().println( JsonOutput.toJson( cronInfo ) )
    }

    def modules( HttpServletRequest request, HttpServletResponse response ) {
        Excomm excomm = getExcomm()
        // Returns only module names, in config order; callers feed these into the module parameter
        // of the other commands.
        List modules = excomm.config.modules.collect { ModuleConfig module -> module.name }
        response.getWriter().println( JsonOutput.toJson( modules ) )
    }

    def mapping( HttpServletRequest request, HttpServletResponse response, String module, String mappingId ) {
        Excomm excomm = getExcomm()
        ExecutionContext context = excomm.createExecutionContext( null, module )
        SyncInfoManager syncInfoManager = context.syncInfoManager
        // Looks up a sync record by id whatever its message class, so message and conflict return
        // the same record for the same id.
        SyncInfo syncInfo = syncInfoManager.get( mappingId )
        if ( syncInfo != null ) {
            response.getWriter().println( JsonOutput.toJson( syncInfo ) )
        }
        else {
            response.getWriter().print( "Not found" )
        }
    }

    /**
     * Lists appointments from Exchange for one account or for all accounts of a module, each
     * flattened to a small map.
     */
    def appointments( HttpServletRequest request, HttpServletResponse response, String module, String account ) {
        Excomm excomm = getExcomm()

        AccountManager accountManager = excomm.accountManager
        ExecutionContext context = excomm.createExecutionContext( null, module )

        // unknown account: use all accounts of the module
        if ( !accountManager.getAccounts( module ).find { Account acc -> acc.email == account } ) {
            account = "*"
        }

        List accounts = []
        if ( account == "*" ) {
            // Uses getAccounts, while calendarEntries uses getValidAccounts, so the two listings
            // can cover different account sets.
            accounts = accountManager.getAccounts( module ).collect { Account acc -> acc.email }
        }
        else {
            accounts.add( account )
        }

        context.getEmailManager()
        try {
            List prepared = accounts.collectMany { email ->
                ExecutionContext accountContext = excomm.createExecutionContext( email, module )
                try {
                    ExcommUtils.getAppointments(
                            accountContext,
                            accountContext.moduleConfig
                    ).collect { Appointment appointment ->
                        ExchangeUtils.loadFully( appointment )
                        return [
                                account: email,
                                id: appointment.id.toString(),
                                subject: appointment.subject,
                                start: appointment.start,
                                end: appointment.end,
                                requiredAttendees: appointment.requiredAttendees.collect { Attendee attendee -> attendee.address }.join( "\n" ),
                        ]
                    }
                }
                catch( Exception ex ) {
                    // When one account fails, the error goes to stdout and that account adds an
                    // empty list, so the other accounts are still listed.
                    println( email )
                    println( ex )
                    []
                }
            }
            response.getWriter().println( JsonOutput.toJson( prepared ) )
        }
        catch ( Exception ex ) {
            // Reached only by failures outside the per-account catch, such as serialization. The
            // client then gets the message instead of JSON.
            println( ex )
            response.getWriter().println( ex.message )
        }
    }

    def appointment( HttpServletRequest request, HttpServletResponse response, String module, String appointmentId ) {
        Excomm excomm = getExcomm()

        // Reads one appointment by decoded id through a module-wide context. It returns more
        // fields than the listing: state, type, sequence number, iCal UID, organizer and body.
        ExecutionContext context = excomm.createExecutionContext( null, module )
        AppointmentManager appointmentManager = context.appointmentManager
        Appointment appointment = appointmentManager.get( appointmentId )
        if ( appointment != null ) {
            LinkedHashMap prepared = [
                    id: appointment.id.toString(),
                    subject: appointment.subject,
                    start: appointment.start,
                    end: appointment.end,
                    appointmentState: appointment.appointmentState,
                    appointmentType: appointment.appointmentType,
                    appointmentSequenceNumber: appointment.appointmentSequenceNumber,
                    ICalUid: appointment.ICalUid,
                    requiredAttendees: appointment.requiredAttendees.collect { it.toString() },
                    organizer: appointment.organizer,
                    body: appointment.body.toString(),
            ]
            response.getWriter().println( JsonOutput.toJson( prepared ) )
        }
        else {
            response.getWriter().print( "Not found" )
        }
    }

    /**
     * Replies "Deleted", the delete exception's message, or "Not found". A failed delete is
     * reported in the body and does not reach doGet's catch.
     */
    def deleteAppointment( HttpServletRequest request, HttpServletResponse response, String module, String appointmentId ) {
        Excomm excomm = getExcomm()

        ExecutionContext context = excomm.createExecutionContext( null, module )
        AppointmentManager appointmentManager = context.appointmentManager
        Appointment appointment = appointmentManager.get( appointmentId )

        String result = null
        if ( appointment != null ) {
            try {
                appointmentManager.delete( appointment )
                result = "Deleted"
            }
            catch ( Exception ex ) {
                result = ex.message
            }
        }
        else {
            result = "Not found"
        }
        response.getWriter().print( result )
    }

    def calendarEntries( HttpServletRequest request, HttpServletResponse response, String moduleName, String account ) {
        Excomm excomm = getExcomm()
        // Unlike appointments, this context is created with the requested account itself, and it
        // supplies the email manager and module config for every account in the loop.
        ExecutionContext context = excomm.createExecutionContext( account, moduleName )

        // available accounts: all or one only
        AccountManager accountManager = excomm.accountManager
        List allAccounts = accountManager.getValidAccounts( moduleName ).collect { Account acc -> acc.email }

        List accounts = []
        // An account that is not among the module's valid accounts (including "*") widens the
        // listing to all valid accounts.
        if ( allAccounts.contains( account ) ) {
            accounts.add( account )
        } else {
            accounts.addAll( allAccounts )
        }

        EmailManager emailManager = context.emailManager
        // Keyed by entry id, so an entry found under several employees appears only once, at the
        // position where it was first seen.
        LinkedHashMap calendarEntries = new LinkedHashMap<>()

        accounts.each { String email ->
            String employeeId = emailManager.getEmployeeForEmail( email )
            // Emails that map to no employee add nothing.
            if ( employeeId != null ) {
                ExcommUtils.getCalendarEntries( employeeId, context, context.moduleConfig ).each { CalendarEntry calendarEntry ->
                    calendarEntries.put( calendarEntry.id, calendarEntry )
                }
            }
        }

        response.getWriter().println( JsonOutput.toJson( calendarEntries.values() ) )
    }

    def calendarEntry( HttpServletRequest request, HttpServletResponse response, String module, String calendarEntryId ) {
        Excomm excomm = getExcomm()

        ExecutionContext context = excomm.createExecutionContext( null, module )
        CalendarEntryManager calendarEntryManager = context.calendarEntryManager
        CalendarEntry calendarEntry = null
        // Lookup errors are swallowed, so a failing lookup and a missing entry both answer "Not
        // found".
        try {
            calendarEntry = calendarEntryManager.get( calendarEntryId )
        } catch ( Exception ex ) {}

        if ( calendarEntry != null ) {
            response.getWriter().println( JsonOutput.toJson( calendarEntry ) )
        }
        else {
            response.getWriter().print( "Not found" )
        }
    }

    def deleteCalendarEntry( HttpServletRequest request, HttpServletResponse response, String module, String calendarEntryId ) {
        Excomm excomm = getExcomm()

        ExecutionContext context = excomm.createExecutionContext( null, module )
        CalendarEntryManager calendarEntryManager = context.calendarEntryManager
        CalendarEntry calendarEntry = null
        try {
            calendarEntry = calendarEntryManager.get( calendarEntryId )
        } catch ( Exception ex ) {}

        if ( calendarEntry != null ) {
            // Deletes by the id of the entry just fetched. An exception here is not caught locally
            // and reaches doGet's catch.
            calendarEntryManager.delete( calendarEntry.id )
            response.getWriter().println( "Deleted" )
        }
        else {
            response.getWriter().print( "Not found" )
        }
    }

    def syncCalendarEntry( HttpServletRequest request, HttpServletResponse response, String module, String calendarEntryId ) {
        Excomm excomm = getExcomm()
        TaskType taskType = TaskType.SyncProjectileItem
        // Does not sync now. It queues a task for the module and item, and the reply is the
        // queue's answer as text.
        Task task = new Task( module, taskType, ItemType.CalendarEntry, calendarEntryId )
        QueueReply reply = excomm.queue.addTask( task )

        response.getWriter().println( reply.toString() )
    }

    def syncAppointment( HttpServletRequest request, HttpServletResponse response, String module, String appointmentId ) {
        Excomm excomm = getExcomm()
        TaskType taskType = TaskType.SyncExchangeItem
        // Uses the same ItemType.CalendarEntry as syncCalendarEntry; only the task type tells the
        // two commands apart.
        Task task = new Task( module, taskType, ItemType.CalendarEntry, appointmentId )
        QueueReply reply = excomm.queue.addTask( task )

        response.getWriter().println( reply.toString() )
    }

    def accounts( HttpServletRequest request, HttpServletResponse response, String module, boolean addWildcard ) {
        Excomm excomm = getExcomm()
        List accounts = excomm.accountManager.getAccounts( module )
        if ( addWildcard ) {
            // Copies the list before inserting, so the manager's list is not changed. The "*"
            // account goes in at index 0 so it is listed first.
            accounts = new ArrayList( accounts )
            accounts.add( 0, new Account( "*" ) )
        }
        response.getWriter().println( JsonOutput.toJson( accounts ) )
    }

    def messages( HttpServletRequest request, HttpServletResponse response, String module, String filter ) {
        Excomm excomm = getExcomm()
        ExecutionContext context = excomm.createExecutionContext( null, module )
        SyncInfoManager syncInfoManager = context.syncInfoManager
        syncInfoManager.maxEntryCount = 10000

        MessageType messageType = null
        try {
            // Any filter that is not exactly a MessageType constant name, or a missing filter,
            // throws here. The exception is ignored and the default listing below is used.
            messageType = MessageType.valueOf( filter )
        } catch ( Exception ex ) {}

        List syncInfos = []
        if ( messageType == null ) {
            // everything except MAPPING, CONFLICT
            syncInfos = syncInfoManager.findLike(
                excludeMessageClass: [
                        "MAPPING", "CONFLICT"
                ]
            )
        }
        else {
            syncInfos = syncInfoManager.findLike(
                messageClass: messageType.toString()
            )
        }

        response.getWriter().println( JsonOutput.toJson( syncInfos ) )
    }

    def message( HttpServletRequest request, HttpServletResponse response, String module, String messageId ) {
        Excomm excomm = getExcomm()
        ExecutionContext context = excomm.createExecutionContext( null, module )
        SyncInfoManager syncInfoManager = context.syncInfoManager
        SyncInfo syncInfo = syncInfoManager.get( messageId )
        if ( syncInfo != null ) {
            response.getWriter().println( JsonOutput.toJson( syncInfo ) )
        }
        else {
            response.getWriter().print( "Not found" )
        }
    }

    def deleteMessage( HttpServletRequest request, HttpServletResponse response, String module, String mode, String messageId ) {
        Excomm excomm = getExcomm()
        ExecutionContext context = excomm.createExecutionContext( null, module )
        SyncInfoManager syncInfoManager = context.syncInfoManager
        // mode=all ignores messageId and deletes every CONFLICT record found (up to 10000). Any
        // other mode deletes the single id, whatever its class.
        if ( "all".equals( mode ) ) {
            syncInfoManager.maxEntryCount = 10000
            List syncInfos = syncInfoManager.findLike(
                    messageClass: "CONFLICT"
            )
            syncInfos.each { SyncInfo syncInfo ->
                syncInfoManager.delete( syncInfo.id )
            }
        }
        else {
            syncInfoManager.delete( messageId )
        }
        // Written after any delete that did not throw, whether or not a record with that id
        // existed.
        response.getWriter().print( "Deleted" )
    }

    def conflicts( HttpServletRequest request, HttpServletResponse response, String module ) {
        Excomm excomm = getExcomm()
        ExecutionContext context = excomm.createExecutionContext( null, module )
        SyncInfoManager syncInfoManager = context.syncInfoManager
        syncInfoManager.maxEntryCount = 10000
        // Lists CONFLICT records for a module, up to the 10000 limit set just above.
        List syncInfos = syncInfoManager.findLike(
                messageClass: "CONFLICT"
        )
        response.getWriter().println( JsonOutput.toJson( syncInfos ) )
    }

    def conflict( HttpServletRequest request, HttpServletResponse response, String module, String conflictId ) {
        Excomm excomm = getExcomm()
        ExecutionContext context = excomm.createExecutionContext( null, module )
        SyncInfoManager syncInfoManager = context.syncInfoManager
        // Same lookup as message and mapping; the id is not checked to be a conflict.
        SyncInfo syncInfo = syncInfoManager.get( conflictId )
        if ( syncInfo != null ) {
            response.getWriter().println( JsonOutput.toJson( syncInfo ) )
        }
        else {
            response.getWriter().print( "Not found" )
        }
    }

    /**
     * Stores the chosen winner in each record's replyCode as the string form of the
     * ConflictResolution constant: WEST when Projectile wins, EAST otherwise.
     */
    def resolveConflict( HttpServletRequest request, HttpServletResponse response, String module, String messageId, boolean projectileWins, boolean all ) {
        Excomm excomm = getExcomm()
        ExecutionContext context = excomm.createExecutionContext( null, module )
        SyncInfoManager syncInfoManager = context.syncInfoManager
        if ( all ) {
            syncInfoManager.maxEntryCount = 10000
            List syncInfos = syncInfoManager.findLike(
                    messageClass: "CONFLICT"
            )
            syncInfos.each { SyncInfo syncInfo ->
                syncInfo.replyCode = "" + ( projectileWins ? ConflictResolution.WEST : ConflictResolution.EAST )
                if ( syncInfo instanceof GSyncInfo ) {
                    // For GSyncInfo records, replyCode is registered as a changed field before
                    // update. The single-record branch below does the same.
                    syncInfo.trackFieldChange( "replyCode" )
                }
                try {
                    syncInfoManager.update( syncInfo )
                }
                catch ( Exception ex ) {
                    // In bulk mode a failed update prints its message and the loop goes on with
                    // the next conflict. Successful bulk updates write nothing to the body.
                    ex.printStackTrace()
                    response.getWriter().println( ex.message )
                }
            }
        }
        else {
            SyncInfo syncInfo = syncInfoManager.get( messageId )
            if ( syncInfo != null ) {
                syncInfo.replyCode = "" + ( projectileWins ? ConflictResolution.WEST : ConflictResolution.EAST )
                if ( syncInfo instanceof GSyncInfo ) {
                    syncInfo.trackFieldChange( "replyCode" )
                }
                try {
                    syncInfoManager.update( syncInfo )
                    // Only the single-record path confirms success in the body.
                    response.getWriter().print( "Resolve info was stored." )

                }
                catch ( Exception ex ) {
                    ex.printStackTrace()
                    response.getWriter().print( ex.message )
                }
            }
            else {
                response.getWriter().print( "Not found" )
            }
        }
    }

    def tasks( HttpServletRequest request, HttpServletResponse response ) {
        Excomm excomm = getExcomm()
        // Lists queued tasks in the queue's iteration order, each as a map of its bean properties.
        List result = excomm.queue.collect { Task task ->
            Map map = [:]
            task.properties.each { field -> map.put( field.key, field.value ) }
            // Drops the Groovy "class" meta-property so that only task data is serialized.
            map.remove( "class" )
            // created holds epoch milliseconds; wrapping it in a Date makes the JSON show a
            // timestamp.
            map.put( "createdTime", new Date( task.created ) )
            map
        }
        response.getWriter().println( JsonOutput.toJson( result ) )
    }

    def finishedTasks( HttpServletRequest request, HttpServletResponse response ) {
        Excomm excomm = getExcomm()
        // Reverses the finished list before listing it. The log property is left out here because
        // synclog serves it row by row.
        List result = excomm.finishedTasks.reverse().collect { Task task ->
            Map map = [:]
            task.properties.each { field ->
                if ( field.key != "class" && field.key != "log" ) {
                    map.put( field.key, field.value )
                }
            }
            map.put( "createdTime", new Date( task.created ) )
            map.put( "finishedTime", new Date( task.finished ) )
            map
        }
        response.getWriter().println( JsonOutput.toJson( result ) )
    }

    def executingTasks( HttpServletRequest request, HttpServletResponse response ) {
        Excomm excomm = getExcomm()
        // Same shape as finishedTasks but without finishedTime.
        List result = excomm.executingTasks.reverse().collect { Task task ->
            Map map = [:]
            task.properties.each { field ->
                if ( field.key != "class" && field.key != "log" ) {
                    map.put( field.key, field.value )
                }
            }
            map.put( "createdTime", new Date( task.created ) )
            map
        }
        response.getWriter().println( JsonOutput.toJson( result ) )
    }

    def addTask( HttpServletRequest request, HttpServletResponse response, String module, String taskName ) {
        Excomm excomm = getExcomm()

        try {
            // taskName must match a TaskType constant name exactly; otherwise valueOf throws and
            // the message is written.
            TaskType taskType = TaskType.valueOf( taskName )

            // No item type or id is set, so the queued task covers the whole module.
            Task task = new Task( module, taskType, null, null )
            QueueReply reply = excomm.queue.addTask( task )

            response.getWriter().println( reply.toString() )
        }
        catch ( Exception ex ) {
            response.getWriter().println( ex.message )
        }
    }

    def deleteTask( HttpServletRequest request, HttpServletResponse response, String taskId ) {
        Excomm excomm = getExcomm()
        // Only queued tasks can be removed; tasks that are executing or finished answer "NOT
        // FOUND".
        boolean deleted = excomm.queue.deleteTask( taskId )
        response.getWriter().println( deleted ? "DELETED" : "NOT FOUND" )
    }

    def task( HttpServletRequest request, HttpServletResponse response, String taskId ) {
        Excomm excomm = getExcomm()
        // Searches the queue first, then finished tasks, then executing tasks, and the first match
        // wins.
        Task task = excomm.queue.find( taskId )
        if ( task == null ) {
            // Ids are compared as strings, so a task with numeric id 42 matches taskId "42".
            task = excomm.finishedTasks.find { t -> "" + t.id == taskId }
            if ( task == null ) {
                task = excomm.executingTasks.find { t -> "" + t.id == taskId }
            }
        }
        if ( task != null ) {
            // Serializes the whole task, log included, unlike the list commands.
            response.getWriter().println( JsonOutput.toJson( task ) )
        }
        else {
            response.getWriter().println( "Not found" )
        }
    }

    /**
     * Builds a flat log with one row per SyncResult of each finished task, skipping tasks already
     * covered by the caller's clearPosition.
     */
    def synclog( HttpServletRequest request, HttpServletResponse response, int clearPosition ) {
        Excomm excomm = getExcomm()
        List result = []
        // Tasks come in reversed list order, and within each task its log is reversed as well.
        excomm.finishedTasks.reverse().each { Task task ->
            if ( task.id <= clearPosition ) {
                return
            }

            LinkedHashMap map = [:]
            map.put( "id", task.id )
            map.put( "type", task.type )
            map.put( "module", task.module )
            map.put( "finishedTime", new Date( task.finished ) )

            task.log.reverse().each { SyncResult syncResult ->
                LinkedHashMap line = new LinkedHashMap<>( map )
                syncResult.properties.each { field ->
                    if ( field.key != "class" ) {
                        line.put( field.key, field.value )
                    }
                }
                result.add( line )
            }
        }
        response.getWriter().println( JsonOutput.toJson( result ) )
    }

    static Excomm getExcomm() {
        // Every handler reaches the application through this one static accessor to the singleton.
        return Excomm.instance
    }

    /**
     * Reads login and password from a Basic Authorization header.
     */
    Credentials getCredentials( HttpServletRequest request ) {
        String authHeader = request.getHeader( "Authorization" )
        if ( authHeader == null ) return null

        // Splits the header on whitespace into the scheme and the token. A header that is only
        // "Basic" makes nextToken() below throw NoSuchElementException, which the catch below does
        // not handle, so it reaches doGet's catch.
        StringTokenizer st = new StringTokenizer( authHeader )
        if ( !st.hasMoreTokens() ) return null

        String basic = st.nextToken()
        if ( !basic.equalsIgnoreCase( "Basic" ) ) return null

        try {
            String credentials = new String( org.apache.commons.codec.binary.Base64.decodeBase64( st.nextToken() ), "UTF-8" )
            // Splits at the first colon only, so "user:pa:ss" gives login "user" and password
            // "pa:ss". Both parts are trimmed.
            int p = credentials.indexOf( ":" )
            if ( p != -1 ) {
                String login = credentials.substring( 0, p ).trim()
                String password = credentials.substring( p + 1 ).trim()

                return new Credentials( login: login, password: password )
            }
            else {
                // A token without a colon is logged and yields null, which doGet answers with 401.
                logger.error( "Invalid authentication token" )
            }
        }
        catch ( UnsupportedEncodingException ex ) {
            logger.warn("Couldn't retrieve authentication", ex )
        }

        return null
    }

    boolean credentialsValid( Credentials credentials ) {
        // Only the password is checked against the configured hash, and the login is ignored. With
        // no hash configured, every request is rejected.
        String hash = getExcomm().config.webGuiPasswordHash
        if ( hash != null ) {
            return PasswordHash.validatePassword( credentials.password, hash )
        }
        else {
            return false
        }
    }
}
