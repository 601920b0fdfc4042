/*
 * Loads the example config from the classpath through XmlLoader, checks the values read from it,
 * and then writes it with XmlWriter and loads the output again to show that the values survive the
 * round trip.
 */
package com.cyteto.excomm.config

import com.cyteto.syncengine.ConflictResolution
import com.cyteto.syncengine.SyncMode
import org.junit.Test

class ConfigTest {

    static Config example() {
        // Read with an explicit UTF-8 reader, so the result does not depend on the platform
        // charset.
        return XmlLoader.load( new InputStreamReader( ConfigTest.getResourceAsStream( "/excomm.xml.example" ), "UTF-8" ) )
    }

    @Test
    void exampleConfigIsRead() {
        Config config = example()
        assert config.localUrl == "http://localhost:8081/projectile/" && config.defaultConflictResolution == ConflictResolution.LOG
        assert config.projectileRest.emailAddressCachingMillis == 60000L
        ModuleConfig module = config.modules[ 0 ]
        assert module.name == "main" && module.daysPast == 7 && module.cron == "0 0/15 * * * ?"
        assert module.projectile.allowExport == [ "TimeEntry", "Meeting" ]
        // Each sync field rule is compared as an [internal type, fields] pair.
        assert module.projectile.syncFields.collect { [ it.internalType, it.fields ] } == [ [ "TimeEntry", [ "description", "note", "private" ] ] ]
        assert module.exchange.keepalive == 60000L && module.syncOptions.syncMode == SyncMode.SYNC
        assert module.accounts == [ "anna@example.com", "ben@example.com" ]
    }

    @Test
    void writtenConfigIsReadBackUnchanged() {
        Config config = example()
        StringWriter xml = new StringWriter()
        XmlWriter.write( config, xml )
        // Loaded back from the text XmlWriter produced.
        Config read = XmlLoader.load( new StringReader( xml.toString() ) )
        assert [ read.webGuiPasswordHash, read.localUrl, read.defaultConflictResolution, read.autostart ] ==
                [ config.webGuiPasswordHash, config.localUrl, config.defaultConflictResolution, config.autostart ]
        assert read.projectileRest.properties == config.projectileRest.properties
        // transpose pairs the modules read back with the original ones by position.
        [ read.modules, config.modules ].transpose().each { ModuleConfig back, ModuleConfig module ->
            assert [ back.name, back.cron, back.daysPast, back.daysFuture, back.accounts, back.syncOptions.syncMode ] ==
                    [ module.name, module.cron, module.daysPast, module.daysFuture, module.accounts, module.syncOptions.syncMode ]
            assert back.projectile.toString() == module.projectile.toString()
            // The properties maps hold every bean property of the exchange settings, so any
            // changed value fails the check.
            assert back.exchange.properties == module.exchange.properties
        }
    }
}
