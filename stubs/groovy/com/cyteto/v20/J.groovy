/*
 * Replacement of an outside library (com.cyteto.v20), written for this project from its callers.
 */
package com.cyteto.v20

class J {

    static boolean equal( Object a, Object b ) {
        return Objects.equals( a, b )
    }

    /** True for null, an empty char sequence and an empty collection. */
    static boolean isNull( Object value ) {
        if ( value == null ) return true
        if ( value instanceof CharSequence ) return ( (CharSequence) value ).length() == 0
        if ( value instanceof Collection ) return ( (Collection) value ).isEmpty()
        return false
    }

    static <T> Iterable<T> iterable( Iterable<T> values ) {
        return values == null ? Collections.<T>emptyList() : values
    }
}
