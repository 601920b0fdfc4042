/*
 * Copies calendar data both ways between a calendar entry, wrapped in CalendarItem, and an
 * Exchange appointment, wrapped in AppointmentItem. copyWestToEast maps employee IDs to emails
 * through the EmailMapper and writes attendees, times, privacy, subject and body onto the
 * appointment. copyEastToWest maps attendee emails back to employee IDs and fills the entry's
 * type-specific fields. Both take an optional syncFields list, where null means every field is
 * synced, and use FieldSizeAgent column limits to truncate or protect text. Neither method saves,
 * so callers must persist the changed object, while the remaining helpers find an entry's account,
 * test an Exchange connection and load appointments with text bodies.
 */
package com.cyteto.excomm.sync.exchange;

import com.cyteto.excomm.config.ModuleConfig;
import com.cyteto.excomm.service.ExchangeServiceFactory;
import com.cyteto.excomm.status.ExchangeStatus;
import com.cyteto.excomm.status.ModuleStatus;
import com.cyteto.excomm.sync.projectile.CalendarItem;
import com.cyteto.excomm.sync.projectile.EmailManager;
import com.cyteto.excomm.sync.projectile.EmailMapper;
import com.cyteto.excomm.sync.projectile.FieldSizeAgent;
import com.cyteto.syncengine.EastItem;
import com.cyteto.syncengine.WestItem;
import com.cyteto.v20.J;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.time.Time;

import de.projectile.api.hr.Employee;
import de.projectile.api.team.CalendarEntry;
import de.projectile.restclient.RestClientException;
import de.projectile.restclient.hr.EmployeeManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.BodyType;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.service.folder.CalendarFolder;
import microsoft.exchange.webservices.data.core.service.item.Appointment;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.Mailbox;

import org.apache.log4j.Logger;

/**
 * Various methods to manipulate Exchange related things.
 */
public class ExchangeUtils {

    private static Logger log = Logger.getLogger(ExchangeUtils.class);

    /**
     * Shared property set for first-class properties with a plain-text body; loadFully loads
     * appointments with it.
     */
    public static PropertySet PLAINTEXT = new PropertySet(
            BasePropertySet.FirstClassProperties);
    static {
        // Asks the server to return bodies as plain text whenever this set is used to load an
        // item.
        PLAINTEXT.setRequestedBodyType(BodyType.Text);
    }


    /**
     * Update the appointment in Exchange as to reflect the CalendarEntry info.
     * Note: Does not call update()!
     */
    public static void copyWestToEast(
        CalendarItem calendarItem,
        AppointmentItem to,
        EmailMapper emailMapper,
        FieldSizeAgent fieldSizeAgent,
        List<String> syncFields)
        throws Exception
    {
        CalendarEntry from = calendarItem.getCalendarEntry();

        // LinkedHashSet keeps the entry's employee order and drops duplicate emails; employees
        // with no mapped email are skipped.
        Set<String> fromAttendees = new LinkedHashSet<>();
        if( from.getEmployees() != null ) {
            for( String employeeId : from.getEmployees() ) {
                String emailAddress = emailMapper.getEmailForEmployee(employeeId);
                if( emailAddress != null ) {
                    fromAttendees.add(emailAddress);
                }
            }
        }

        Set<String> toAttendees = new LinkedHashSet<>();
        for( String attendeeEmail : to.getRequiredAttendees() ) {
            toAttendees.add(attendeeEmail);
        }

        // EmailManager compares the mapped entry emails with the appointment's required attendees,
        // and the results drive the remove and add calls below.
        Collection<String> toAdd = EmailManager.findToAdd(
            fromAttendees, toAttendees);
        Collection<String> toRemove = EmailManager.findToRemove(
            fromAttendees, toAttendees);

        for( String email : toRemove ) {
            to.removeAttendee(email);
        }

        for( String email : toAdd ) {
            to.addAttendee(email);
        }

        Date start = from.getStart();
        Date end = from.getEnd();
        // A missing end becomes the start, giving a zero-length appointment, which the midnight
        // check below may then widen: an entry from 00:00 with no end becomes 00:00 to 00:00 the
        // next day.
        if( end == null ) {
            end = start;
        }

        // An end at midnight is moved to the next day.
        if( isMidnight(end) ) {
            // copyEastToWest reverses this with previousDay, so an entry ending at 00:00 comes
            // back with the same end when Exchange's end is after its start.
            end = nextDay(end);
        }

        to.setStart(start);
        to.setEnd(end);

        // Null syncFields syncs everything; otherwise only the listed names ("private",
        // "description", "note") are copied.
        boolean syncPrivate =
                (syncFields == null) || syncFields.contains("private");
        if( syncPrivate ) {
            to.setPrivate(from.getTimeEntry_Private());
        }

        String description = from.getDescription();

        String toSubject = null;
        // Any exception while reading the current subject or body leaves it null, and canOverwrite
        // then allows overwriting.
        try { toSubject = to.getSubject(); } catch(Exception ex) { /* n/a */ }
        String note = calendarItem.getNote();
        String toBody = null;
        try { toBody = to.getBody(); } catch(Exception ex) { /* n/a */ }
        String type = from.getType();

        boolean syncDescription =
                (syncFields == null) || syncFields.contains("description");
        if( syncDescription ) {
            // Length limit of the entry's name column, used to recognise a description that was
            // truncated when copied into the entry.
            Integer maxlengthDescription =
                fieldSizeAgent.getFieldSize("calendarentries", "TimeEntry_Name");
            // The Exchange subject is kept when it exceeds the limit and starts with the
            // description, since the description is then only its truncated head and overwriting
            // would drop the tail.
            boolean overwriteDescription = canOverwrite(
                toSubject,
                description,
                maxlengthDescription
            );
            if( overwriteDescription ) {
                to.setSubject(description);
            }
        }

        boolean syncBody =
                (syncFields == null) || syncFields.contains("note");
        if( syncBody ) {
            // Each entry type keeps its note in a differently sized column; a null or unrecognised
            // type leaves overwriteBody false, so the body is left alone.
            boolean overwriteBody = false;
            if( type != null ) {
                if( type.equals("Action") ) {
                    overwriteBody = canOverwrite(toBody, note,
                        fieldSizeAgent.getFieldSize("calendarentries", "Action_Note"));
                } else if( type.equals("Meeting") ) {
                    overwriteBody = canOverwrite(toBody, note,
                        fieldSizeAgent.getFieldSize("calendarentries", "Meeting_Notes"));
                } else if( type.equals("TimeEntry") ) {
                    overwriteBody = canOverwrite(toBody, note,
                        fieldSizeAgent.getFieldSize("calendarentries", "TimeEntry_Text1"));
                } else if( type.equals("Todo") ) {
                    overwriteBody = canOverwrite(toBody, note,
                        fieldSizeAgent.getFieldSize("calendarentries", "Todo_Note"));
                } else if( type.equals("Job") ) {
                    overwriteBody = canOverwrite(toBody, note,
                        fieldSizeAgent.getFieldSize("calendarentries", "Job_Note"));
                }
            }
            if( overwriteBody ) {
                to.setBody(note);
            }
        }
    }


    /**
     * Update the projectile CalendarEntry to reflect the appointment
     * state. Does not save the entry.
     */
    public static void copyEastToWest(
        EastItem from,
        WestItem to,
        boolean initialize,
        EmailMapper emailManager,
        FieldSizeAgent fieldSizeAgent,
        List<String> syncFields
    ) {

        // These casts need the concrete AppointmentItem and CalendarItem wrappers; any other type
        // throws ClassCastException.
        AppointmentItem appointment = (AppointmentItem) from;
        CalendarEntry calendarEntry = ((CalendarItem) to).getCalendarEntry();

        List<String> attendeeEmails = appointment.getRequiredAttendees();
        String organizer = appointment.getOrganizer();
        // The organizer counts as an attendee when mapping back, unless already listed.
        if( (organizer != null) && !attendeeEmails.contains(organizer) ) {
            attendeeEmails.add(organizer);
        }

        // Emails without an employee are logged and skipped; the contains check drops duplicates
        // when two emails map to the same employee, keeping first-seen order.
        List<String> fromAttendees = new ArrayList<>();
        for( String attendeeEmail : attendeeEmails ) {
            String employeeId =
                emailManager.getEmployeeForEmail(attendeeEmail);
            if( employeeId == null ) {
                log.warn("no employee found: " + attendeeEmail);
                continue;
            }
            if( !fromAttendees.contains(employeeId) ) {
                fromAttendees.add(employeeId);
            }
        }
        // The entry's current employees; a null list counts as empty.
        Set<String> toAttendees = new HashSet<>();
        if( calendarEntry.getEmployees() != null ) {
            toAttendees.addAll(calendarEntry.getEmployees());
        }
        Collection<String> toAdd =
                EmailManager.findToAdd(fromAttendees, toAttendees);
        Collection<String> toRemove =
                EmailManager.findToRemove(fromAttendees, toAttendees);

        for( String id: toRemove ) {
            toAttendees.remove(id);
        }
        for( String id: toAdd ) {
            toAttendees.add(id);
        }

        // Written back as a new list; since toAttendees is a HashSet, the original employee order
        // is not kept.
        calendarEntry.setEmployees(new ArrayList<String>(toAttendees));

        Date start = appointment.getStart();
        Date end = appointment.getEnd();

        // Reverses the midnight shift of copyWestToEast, only when end is after start so a
        // zero-length midnight appointment stays intact; 00:00 to 00:00 next day comes back as
        // 00:00 to 00:00 on the same day.
        if( isMidnight(end) && end.compareTo(start) > 0 ) {
            end = previousDay(end);
        }

        calendarEntry.setStart(start);
        calendarEntry.setEnd(end);

        String description = appointment.getSubject();

        boolean syncDescription =
                (syncFields == null) || syncFields.contains("description");
        if( syncDescription ) {
            calendarEntry.setDescription(description);
        }

        // A newly created entry defaults to type TimeEntry in category Intern, so the TimeEntry
        // branch below fills it.
        if( initialize ) {
            calendarEntry.setType("TimeEntry");
            calendarEntry.setTimeEntry_Category("Intern");
        }

        // Only the note column matching the type gets the body, truncated to that column's size;
        // only the TimeEntry branch checks "note" in syncFields and also copies privacy and the
        // name.
        String type = calendarEntry.getType();
        if( type != null ) {
            if( type.equals("Action") ) {
                String note = trunkateString(appointment.getBody(),
                    fieldSizeAgent.getFieldSize("calendarentries", "Action_Note"));
                calendarEntry.setAction_Note(note);
            } else if( type.equals("Meeting") ) {
                String note = trunkateString(appointment.getBody(),
                    fieldSizeAgent.getFieldSize("calendarentries", "Meeting_Notes"));
                calendarEntry.setMeeting_Notes(note);
            } else if( type.equals("TimeEntry") ) {
                boolean syncNote =
                        (syncFields == null) || syncFields.contains("note");
                if( syncNote ) {
                    String note = trunkateString(appointment.getBody(),
                        fieldSizeAgent.getFieldSize("calendarentries", "TimeEntry_Text1"));
                    calendarEntry.setTimeEntry_Text1(note);
                }
                boolean syncPrivate =
                        (syncFields == null) || syncFields.contains("private");
                if( syncPrivate ) {
                    calendarEntry.setTimeEntry_Private(appointment.getPrivate());
                }
                if( syncDescription ) {
                    calendarEntry.setTimeEntry_Name(description);
                }

            } else if( type.equals("Todo") ) {
                String note = trunkateString(appointment.getBody(),
                    fieldSizeAgent.getFieldSize("calendarentries", "Todo_Note"));
                calendarEntry.setTodo_Note(note);
            } else if( type.equals("Job") ) {
                String note = trunkateString(appointment.getBody(),
                    fieldSizeAgent.getFieldSize("calendarentries", "Job_Note"));
                calendarEntry.setJob_Note(note);
            }
        }
    }


    private static Date nextDay(Date end) {
        DateTime localTime = new DateTime(end);
        localTime.add(Calendar.DAY_OF_MONTH, 1);
        return localTime.getTime();
    }


    private static Date previousDay(Date end) {
        DateTime localTime = new DateTime(end);
        localTime.add(Calendar.DAY_OF_MONTH, -1);
        return localTime.getTime();
    }


    /**
     * True only at exactly 00:00:00.000 as measured by Time; one millisecond later is not
     * midnight.
     */
    private static boolean isMidnight(Date end) {
        return new Time(end).getMilliSinceMidnight() == 0;
    }


    /**
     * Reloads the appointment from the server using PLAINTEXT, so later body reads give plain
     * text; server errors propagate as exceptions.
     */
    public static void loadFully(Appointment appointment) throws Exception {
        appointment.load(PLAINTEXT);
    }


    /**
     * Find the account in the given module configuration by evaluating every
     * assigned employee against the list of known accounts.
     *
     * @param calendarEntry
     * @param module
     * @return If found, the account name (email). Otherwise null.
     */
    public static String findAccount(
        CalendarEntry calendarEntry,
        String module,
        EmployeeManager employeeManager,
        AccountManager accountManager
    ) {
        // Returns the first employee, in list order, whose email has an account for the module; a
        // null employee list, no match or only failing lookups give null.
        if( calendarEntry.getEmployees() == null ) {
            return null;
        }
        for( String employeeId : calendarEntry.getEmployees() ) {
            try {
                Employee employee = employeeManager.get(employeeId);
                if( employee == null ) {
                    continue;
                }

                String email = employee.getEmail();

                if( accountManager.getAccountByEmail(module, email) == null ) {
                    continue;
                }

                return email;
            } catch( RestClientException ex ) {
                ex.printStackTrace();
            }
        }
        return null;
    }


    /**
     * Examine the Exchange connection parameters and test the Exchange
     * account. Put test results into the status object.
     *
     * @param module
     * @param status
     */
    public static void testConnection(ModuleConfig module, ModuleStatus status) {

        String mailboxName = module.getExchange().getMailbox();
        // When J.isNull holds for the configured mailbox, the login user name is used as the
        // mailbox instead.
        if( J.isNull(mailboxName) ) {
            mailboxName = module.getExchange().getUser();
        }

        Mailbox mailbox = new Mailbox(mailboxName);
        // Targets that mailbox's Calendar folder, so access to the calendar itself is tested, not
        // only the login.
        FolderId folderId = new FolderId(WellKnownFolderName.Calendar, mailbox);

        ExchangeServiceFactory exchangeServiceFactory =
            new ExchangeServiceFactory(module.getExchange());

        try {
            // A null bind result or any exception sets NO_CONNECTION; for an exception its
            // message, which may be null, is added to the status messages.
            if( CalendarFolder.bind(exchangeServiceFactory.getService(), folderId) == null ) {
                status.setExchange(ExchangeStatus.NO_CONNECTION);
                status.getMessages().add("Cannot open calendar for user " + mailboxName);
            } else {
                status.setExchange(ExchangeStatus.OK);
            }
        } catch (Exception ex) {
            status.setExchange(ExchangeStatus.NO_CONNECTION);
            status.getMessages().add(ex.getMessage());
        }
    }


    /**
     * Cuts to at most size characters, and a null string or null size returns the input unchanged:
     * ("abcdef", 4) gives "abcd".
     */
    public static String trunkateString(String string, Integer size) {
        if( (string != null) && (size != null) && (string.length() > size) ) {
            return string.substring(0, size);
        } else {
            return string;
        }
    }


    /**
     * Returns false only when text is longer than maxLength and starts with part, so part looks
     * like a truncated copy of text; a null maxLength defaults to 255. A 300-character text whose
     * first 255 characters equal part gives false, so the longer text is kept.
     */
    private static boolean canOverwrite(String text,
                                        String part,
                                        Integer maxLength) {
        boolean ret = true;
        if( maxLength == null) {
            maxLength = 255;            // default value
        }
        if( text != null && part != null) {
            if(text.length() > maxLength && text.startsWith(part)) {
                ret = false;
            }
        }
        return ret;
    }
}
