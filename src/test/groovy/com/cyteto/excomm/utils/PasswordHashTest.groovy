/*
 * Validates the admin password against the hash in the example config; a password differing only
 * in case fails, and so does the hash with its leading field changed.
 */
package com.cyteto.excomm.utils

import org.junit.Test

class PasswordHashTest {

    @Test
    void onlyThePasswordOfTheHashIsAccepted() {
        String hash = new XmlSlurper().parse( PasswordHashTest.getResourceAsStream( "/excomm.xml.example" ) ).webGuiPasswordHash
        assert PasswordHash.validatePassword( "admin", hash )
        assert !PasswordHash.validatePassword( "Admin", hash )
        assert !PasswordHash.validatePassword( "admin", hash.replaceFirst( "^1000:", "999:" ) )
    }
}
