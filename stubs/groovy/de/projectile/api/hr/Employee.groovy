/*
 * Replacement of the Projectile REST client (de.projectile), written for this project from its
 * callers; it talks JSON over HTTP to the server named by RestConfig.
 */
package de.projectile.api.hr

class Employee {

    String id
    String name
    String email
    boolean active
}
