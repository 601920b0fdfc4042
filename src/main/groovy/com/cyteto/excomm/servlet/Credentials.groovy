/*
 * Plain holder pairing a login with its password, with no behaviour.
 */
package com.cyteto.excomm.servlet

/**
 * Flat credentials.
 */
public class Credentials {

    String login
    String password

}
