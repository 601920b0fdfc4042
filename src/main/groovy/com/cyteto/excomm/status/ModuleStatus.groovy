/*
 * Tracks one module's test results: projectile and exchange statuses, both starting as UNTESTED,
 * plus free-text messages. toString renders these properties as pretty-printed JSON.
 */
package com.cyteto.excomm.status

import groovy.json.JsonOutput
import groovy.transform.CompileStatic

/**
 * The status of a module
 */
@CompileStatic
public class ModuleStatus {

    String name

    ProjectileStatus projectile = ProjectileStatus.UNTESTED
    ExchangeStatus exchange = ExchangeStatus.UNTESTED
    List<String> messages = new ArrayList<>()

    ModuleStatus( String name ) {
        this.name = name
    }

    boolean ok() {
        // Both parts must report OK, so a part still UNTESTED makes the module not ok.
        exchange == ExchangeStatus.OK && projectile == ProjectileStatus.OK
    }


    @Override
    String toString() {
        JsonOutput.prettyPrint( JsonOutput.toJson( this ) )
    }

}
