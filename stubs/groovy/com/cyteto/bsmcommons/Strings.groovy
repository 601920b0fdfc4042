/*
 * Replacement of an outside library (com.cyteto.bsmcommons), written for this project from its callers.
 */
package com.cyteto.bsmcommons

class Strings {

    static boolean isEmpty( String value ) {
        return value == null || value.isEmpty()
    }
}
