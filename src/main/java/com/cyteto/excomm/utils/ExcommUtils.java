/*
 * Static helpers that fetch calendar entries and Exchange appointments within a window of days
 * around today taken from the module configuration, convert strings to and from Base64, and check
 * whether an email maps to an employee.
 */
package com.cyteto.excomm.utils;

import com.cyteto.excomm.ExecutionContext;
import com.cyteto.excomm.config.ModuleConfig;
import com.cyteto.excomm.sync.exchange.AppointmentManager;

import de.projectile.api.team.CalendarEntry;
import de.projectile.restclient.team.CalendarEntryManager;

import java.util.Collection;

import microsoft.exchange.webservices.data.core.service.item.Appointment;

import org.apache.commons.codec.binary.Base64;
import org.joda.time.LocalDate;

public class ExcommUtils {

    public static Collection<CalendarEntry> getCalendarEntries(
        String employeeId,
        ExecutionContext context,
        ModuleConfig moduleConfig)
    {
        CalendarEntryManager calendarEntryManager = context.getCalendarEntryManager();
        // The window runs from today minus getDaysPast to today plus getDaysFuture, as local dates
        // turned into Dates at the start of the day; 7 days past and 30 future span 37 days.
        LocalDate today = new LocalDate();
        LocalDate start = today.minusDays(moduleConfig.getDaysPast());
        LocalDate end = today.plusDays(moduleConfig.getDaysFuture());
        return calendarEntryManager.findAllBetween(employeeId, start.toDate(), end.toDate());
    }


    public static Collection<Appointment> getAppointments(
        ExecutionContext context,
        ModuleConfig moduleConfig)
        throws Exception
    {
        AppointmentManager appointmentManager = context.getAppointmentManager();
        LocalDate today = new LocalDate();
        LocalDate start = today.minusDays(moduleConfig.getDaysPast());
        LocalDate end = today.plusDays(moduleConfig.getDaysFuture());
        return appointmentManager.findAllBetween(start.toDate(), end.toDate());
    }


    /**
     * Both directions use the platform default charset, so encoded text decodes to the same string
     * only under matching JVM settings.
     */
    public static String encode64(String string) {
        return Base64.encodeBase64String(string.getBytes());
    }


    public static String decode64(String string) {
        return new String(Base64.decodeBase64(string));
    }


    public static boolean employeeWithEmailExists(
        ExecutionContext context,
        String email)
    {
        return context.getEmailManager().getEmployeeForEmail(email) != null;
    }
}
