/*
 * Replacement of an outside library (com.cyteto.resthelper), written for this project from its callers.
 */
package com.cyteto.resthelper

class Resthelper {

    /** Asks the server to reload its users and metadata before it answers. */
    static final String HTTP_HEADER_RELOAD = "X-Resthelper-Reload"
}
