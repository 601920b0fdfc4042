/*
 * Replacement of an outside library (com.cyteto.v20), written for this project from its callers.
 */
package com.cyteto.v20.util.time

/**
 * The time of day of a date in the default time zone.
 */
class Time {

    private final Calendar calendar = Calendar.getInstance()

    Time( Date date ) {
        calendar.setTime( date )
    }

    long getMilliSinceMidnight() {
        return ( ( calendar.get( Calendar.HOUR_OF_DAY ) * 60L + calendar.get( Calendar.MINUTE ) ) * 60L +
                calendar.get( Calendar.SECOND ) ) * 1000L + calendar.get( Calendar.MILLISECOND )
    }
}
