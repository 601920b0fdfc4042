/*
 * Replacement of an outside library (com.cyteto.v20), written for this project from its callers.
 */
package com.cyteto.v20.util

import java.text.SimpleDateFormat

/**
 * A calendar in the default time zone set to the given date.
 */
class DateTime extends GregorianCalendar {

    DateTime( Date date ) {
        setTime( date )
    }

    @Override
    String toString() {
        return new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" ).format( getTime() )
    }
}
