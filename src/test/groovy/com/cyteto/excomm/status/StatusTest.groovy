/*
 * Checks that Status.ok() needs a valid licence, config status OK and every module with both
 * connections OK, and that color() turns red otherwise.
 */
package com.cyteto.excomm.status

import org.junit.Test

class StatusTest {

    @Test
    void statusIsOkOnlyWithValidLicenceLoadedConfigAndWorkingModules() {
        Status status = new Status( license: LicenseStatus.VALID, config: ConfigStatus.OK )
        status.getModule( "main" ).with { projectile = ProjectileStatus.OK; exchange = ExchangeStatus.OK }
        assert status.ok() && status.color() == "green"

        // getModule adds "second" on demand; with its exchange status unset the whole status is no
        // longer ok, so it is removed again.
        status.getModule( "second" ).projectile = ProjectileStatus.OK
        assert !status.ok() && status.color() == "red"
        status.modules.remove( "second" )

        status.config = ConfigStatus.NO_MODULE_DEFINED
        assert !status.ok()
        status.config = ConfigStatus.OK
        status.license = LicenseStatus.INVALID
        assert !status.ok() && status.color() == "red"
    }
}
