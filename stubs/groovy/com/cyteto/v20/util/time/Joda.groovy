/*
 * Replacement of an outside library (com.cyteto.v20), written for this project from its callers.
 */
package com.cyteto.v20.util.time

import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

class Joda {

    private static final DateTimeFormatter BSM_DATE_TIME = DateTimeFormat.forPattern( "yyyy-MM-dd'T'HH:mm:ss" )

    static String formatBsmDateTime( Date date ) {
        return BSM_DATE_TIME.print( date.getTime() )
    }
}
