/*
 * Replacement of the Projectile REST client (de.projectile), written for this project from its
 * callers; it talks JSON over HTTP to the server named by RestConfig.
 */
package de.projectile.api.meta

/**
 * What the server tells about one field: its type, its maximum length and whether it may be read.
 */
class MetaData {

    String type
    Integer maxLength
    boolean readable
}
