/*
 * Aggregates overall health from the license, config and per-module statuses. Exposes a boolean
 * verdict, a display colour derived from it, and a pretty-printed JSON form.
 */
package com.cyteto.excomm.status

import groovy.json.JsonOutput
import groovy.transform.CompileStatic

@CompileStatic
public class Status {

    boolean running = false
    LicenseStatus license = LicenseStatus.UNTESTED
    ConfigStatus config = ConfigStatus.UNTESTED
    Map<String,ModuleStatus> modules = [:]
    List<String> messages = new ArrayList<>()

    boolean ok() {
        if ( license != LicenseStatus.VALID ) return false
        if ( config != ConfigStatus.OK ) return false
        // True only when no module fails; with no modules registered, this yields true.
        modules.values().any { !it.ok() } == false
    }

    String color() {
        ok() ? 'green' : 'red'
    }

    @Override
    String toString() {
        toJson()
    }

    String toJson() {
        JsonOutput.prettyPrint( JsonOutput.toJson( this ) )
    }


    ModuleStatus getModule( String name ) {
        // Get-or-create: an unknown name registers a fresh UNTESTED module, so callers always
        // receive a non-null entry to update.
        ModuleStatus moduleStatus = modules[ name ]
        if ( moduleStatus == null ) {
            moduleStatus = new ModuleStatus( name )
            modules.put( name, moduleStatus )
        }
        return moduleStatus
    }

}
