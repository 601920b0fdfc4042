/*
 * Replacement of an outside library (com.cyteto.bsmcommons), written for this project from its callers.
 */
package com.cyteto.bsmcommons

/**
 * Collects strings and joins them with the separator given to the constructor.
 */
class StringList {

    private final String separator
    private final List<String> values = []

    StringList( String separator ) {
        this.separator = separator
    }

    void add( String value ) {
        values.add( value )
    }

    @Override
    String toString() {
        return values.join( separator )
    }
}
