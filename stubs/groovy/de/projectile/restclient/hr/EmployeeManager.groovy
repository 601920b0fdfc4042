/*
 * Replacement of the Projectile REST client (de.projectile), written for this project from its
 * callers; it talks JSON over HTTP to the server named by RestConfig.
 */
package de.projectile.restclient.hr

import de.projectile.api.hr.Employee
import de.projectile.restclient.EntityManager
import de.projectile.restclient.RestConfig

class EmployeeManager extends EntityManager<Employee> {

    EmployeeManager( RestConfig restConfig ) {
        super( restConfig, "employees", Employee )
    }
}
