/*
 * Checks how Excomm reports its own state: a missing or broken config file, the timer thread of
 * the servlet listener, the properties written for the REST helper, and the connection tests
 * against the local Projectile and Exchange servers. Each test first calls excomm(), so the
 * servers run and the config-file property names their generated config. Tests that change objects
 * of the shared config put the old values back in finally blocks, because every later test reuses
 * the same Excomm instance and its config.
 */
package com.cyteto.excomm

import com.cyteto.excomm.config.ModuleConfig
import com.cyteto.excomm.servlet.ServletListener
import com.cyteto.excomm.status.ConfigStatus
import com.cyteto.excomm.status.ExchangeStatus
import com.cyteto.excomm.status.LicenseStatus
import com.cyteto.excomm.status.ModuleStatus
import com.cyteto.excomm.status.ProjectileStatus
import com.cyteto.excomm.status.Status
import com.cyteto.excomm.sync.exchange.ExchangeUtils
import com.cyteto.resthelper.AppProperties
import org.junit.Test

import static com.cyteto.excomm.StandIns.*

class ExcommTest {

    // System property naming the config file Excomm loads; StandIns sets it to the generated
    // config.
    static final String CONFIG_FILE = "com.cyteto.excomm.configFile"

    /** A fresh Excomm, which tests the system on construction, with another config file. */
    static Status statusFor( File file ) {
        // Called first so the property already holds the generated config; the value restored in
        // the finally block is then never null, and System.setProperty throws on a null value.
        excomm()
        String previous = System.getProperty( CONFIG_FILE )
        System.setProperty( CONFIG_FILE, file.path )
        try {
            // Constructing Excomm tests the system, so the returned status reflects whatever file
            // the property names at this moment.
            return new Excomm().status
        }
        finally {
            System.setProperty( CONFIG_FILE, previous )
        }
    }

    @Test
    void missingConfigFileWritesTheSampleOnce() {
        File folder = File.createTempDir()
        File sample = new File( folder, "excomm.xml.example" )
        // The folder is empty, so no excomm.xml exists; Excomm answers FILE_NOT_FOUND and writes
        // the bundled example beside the missing file.
        Status status = statusFor( new File( folder, "excomm.xml" ) )
        assert status.config == ConfigStatus.FILE_NOT_FOUND && status.license == LicenseStatus.INVALID
        assert sample.text == Excomm.getResource( "/excomm.xml.example" ).text

        // The sample is overwritten so that the second run can show an existing example file is
        // left as it is.
        sample.text = "<excomm/>"
        assert statusFor( new File( folder, "excomm.xml" ) ).config == ConfigStatus.FILE_NOT_FOUND
        assert sample.text == "<excomm/>"
    }

    @Test
    void brokenXmlIsReported() {
        File file = File.createTempFile( "excomm", ".xml" )
        // Unclosed elements make parsing fail, which must give XML_ERROR and at least one message.
        file.text = "<excomm><modules>"
        Status status = statusFor( file )
        assert status.config == ConfigStatus.XML_ERROR && !status.messages.isEmpty()
    }

    @Test
    void listenerTimerThreadEndsOnceExcommIsCreated() {
        excomm()
        // Snapshot of live threads, so the set difference holds only threads started by
        // contextInitialized; the timer is picked by the default "Timer-" name that
        // java.util.Timer threads get.
        Set<Thread> before = Thread.allStackTraces.keySet()
        new ServletListener().contextInitialized( null )
        Thread timer = ( Thread.allStackTraces.keySet() - before ).find { it.name.startsWith( "Timer-" ) }
        // The Excomm instance already exists through excomm(), so the timer thread must end on its
        // own within the 3 second wait.
        timer.join( 3000 )
        assert !timer.alive
    }

    @Test
    void resthelperSettingsFollowTheConfig() {
        Excomm excomm = excomm()
        // Reads resthelper/Excomm.properties beside the config file, which must carry the REST
        // base URL of the config and an empty application key.
        AppProperties properties = new AppProperties( new File( configFile.parentFile, "resthelper" ), "Excomm" )
        assert properties.restURL == excomm.config.projectileRest.baseUrl
        assert properties.applicationKey == ""
    }

    @Test
    void projectileConnectionIsTested() {
        Excomm excomm = excomm()
        ModuleConfig module = excomm.config.findModule( "main" )
        ModuleStatus status = new ModuleStatus( "main" )
        // testProjectile writes its verdict into the ModuleStatus passed in; the same object
        // serves all three cases, so each call must overwrite the projectile field.
        excomm.testProjectile( new Status(), status, module )
        assert status.projectile == ProjectileStatus.OK

        // A wrong password must give UNAUTHORIZED; the finally block puts back the password the
        // shared config relies on.
        module.projectile.password = "wrong"
        try {
            excomm.testProjectile( new Status(), status, module )
            assert status.projectile == ProjectileStatus.UNAUTHORIZED
        }
        finally {
            module.projectile.password = "excomm"
        }

        String baseUrl = excomm.config.projectileRest.baseUrl
        // Nothing normally listens on port 1 of localhost, so the connection is refused and the
        // verdict must be NO_CONNECTION.
        excomm.config.projectileRest.baseUrl = "http://localhost:1/projectile"
        try {
            excomm.testProjectile( new Status(), status, module )
            assert status.projectile == ProjectileStatus.NO_CONNECTION
        }
        finally {
            excomm.config.projectileRest.baseUrl = baseUrl
        }
    }

    @Test
    void exchangeConnectionIsTested() {
        ModuleConfig module = excomm().config.findModule( "main" )
        ModuleStatus status = new ModuleStatus( "main" )
        ExchangeUtils.testConnection( module, status )
        assert status.exchange == ExchangeStatus.OK

        // An empty mailbox still has to give an OK connection; the mailbox value of the config is
        // restored afterwards.
        module.exchange.mailbox = ""
        try {
            ExchangeUtils.testConnection( module, status = new ModuleStatus( "main" ) )
            assert status.exchange == ExchangeStatus.OK
        }
        finally {
            module.exchange.mailbox = "excomm@example.com"
        }

        // Each pair sets one exchange field through Groovy's subscript property access, expects
        // NO_CONNECTION with exactly one message, then restores the field, so the second case runs
        // with the first one undone.
        [ password: "wrong", mailbox: "nobody@example.com" ].each { String field, String value ->
            String previous = module.exchange[ field ]
            module.exchange[ field ] = value
            try {
                status = new ModuleStatus( "main" )
                ExchangeUtils.testConnection( module, status )
                assert status.exchange == ExchangeStatus.NO_CONNECTION && status.messages.size() == 1
            }
            finally {
                module.exchange[ field ] = previous
            }
        }
    }
}
