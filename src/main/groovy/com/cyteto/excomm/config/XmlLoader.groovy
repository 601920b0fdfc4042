/*
 * Builds a Config object from an XML file through a chain of load overloads. The no-argument load
 * picks the file, load(File) opens a reader, and load(Reader) does all the parsing. Parsing fills
 * the global settings first, then the projectileREST block, then one ModuleConfig per
 * modules/module element. Bad enum names are printed and skipped, but bad numbers end the whole
 * load.
 */
package com.cyteto.excomm.config

import com.google.common.base.Strings
import com.cyteto.syncengine.ConflictResolution
import com.cyteto.syncengine.SyncMode
import com.cyteto.syncengine.SyncOptions
import groovy.util.slurpersupport.GPathResult
import groovy.util.slurpersupport.NodeChild

class XmlLoader {

    static Config load() throws FileNotFoundException, IOException, org.xml.sax.SAXException {
        return load( getFile() )
    }


    /**
     * A path given in the com.cyteto.excomm.configFile system property wins; otherwise the
     * file is .excomm/excomm.xml under the user's home directory.
     */
    static File getFile() {
        String userConfigFile = System.getProperty("com.cyteto.excomm.configFile")
        if ( userConfigFile != null ) {
            return new File( userConfigFile )
        }
        return new File( System.getProperty("user.home") + "/.excomm/excomm.xml" )
    }


    static Config load( File file ) throws FileNotFoundException, IOException, org.xml.sax.SAXException {
        return new FileReader( file ).withReader { Reader reader -> load( reader ) }
    }


    static Config load( Reader reader ) throws IOException,  org.xml.sax.SAXException {


        GPathResult xml = new XmlSlurper().parse( reader )
        Config config = new Config()

        // With XmlSlurper, "as String" gives the text of the matched element, or an empty string
        // when the element is absent.
        config.setWebGuiPasswordHash( xml.webGuiPasswordHash as String )
        config.setLocalUrl( xml.localUrl as String )

        try {
            String defaultConflictResolution = xml.defaultConflictResolution as String
            // Empty or absent text leaves Config's own default; a name that is not a
            // ConflictResolution constant throws, is printed below, and also leaves the default.
            if (Strings.emptyToNull( defaultConflictResolution ) != null) {
                ConflictResolution enumValue = ConflictResolution.valueOf(defaultConflictResolution)
                config.setDefaultConflictResolution(enumValue)
            }
        } catch (Exception ex) {
            ex.printStackTrace()
        }

        if (xml.autostart != null) {
            // Boolean.valueOf returns true only for "true" in any letter case, so any other text,
            // including empty text, sets false.
            boolean autostart = Boolean.valueOf( "" + xml.autostart )
            config.setAutostart( autostart )
        }

        groovy.util.slurpersupport.NodeChildren projectileRest = xml.projectileREST

        config.projectileRest.baseUrl = projectileRest.baseUrl as String
        config.projectileRest.applicationKey = projectileRest.applicationKey as String
        config.projectileRest.encoding = projectileRest.encoding as String

        // Parsing happens only when the text is non-empty; "60000" becomes 60000L, but non-numeric
        // text throws NumberFormatException out of load.
        if (Strings.emptyToNull( "" + projectileRest.emailAddressCachingMillis ) != null) {
            long emailAddressCachingMillis = Long.parseLong( "" + projectileRest.emailAddressCachingMillis )
            config.projectileRest.emailAddressCachingMillis = emailAddressCachingMillis
        }

        groovy.util.slurpersupport.NodeChildren configurations = xml.modules.module

        // Each module element becomes a ModuleConfig, appended to config.modules at the end of the
        // closure in document order.
        configurations.each { NodeChild configuration ->

            ModuleConfig module = new ModuleConfig()

            module.setName( configuration.attributes().get("name") as String)

            String cron = configuration.cron.text().trim()
            module.setCron(cron)

            String daysPast = configuration.daysPast.text().trim()
            String daysFuture = configuration.daysFuture.text().trim()

            // Blank values are skipped so ModuleConfig keeps its own defaults; "7" converts to
            // Integer 7.
            if (daysPast.length () > 0 ) {
                module.setDaysPast( daysPast as Integer )
            }

            if (daysFuture.length () > 0 ) {
                module.setDaysFuture( daysFuture as Integer )
            }

            groovy.util.slurpersupport.NodeChildren projectile = configuration.projectile

            module.projectile.clientId = projectile.clientId as String
            module.projectile.user = projectile.user as String
            module.projectile.password = projectile.password as String

            module.projectile.allowImport = new ArrayList<String>()
            // ['*'] matches every child element whatever its tag, so the list holds each child's
            // trimmed text in document order.
            projectile.allowImport['*'].each { NodeChild type ->
                module.projectile.allowImport.add( type.text().trim() )
            }

            module.projectile.allowExport = new ArrayList<String>()
            projectile.allowExport['*'].each { NodeChild type ->
                module.projectile.allowExport.add( type.text().trim() )
            }

            module.projectile.syncFields = new ArrayList<SyncFieldConfig>()

            // Each child of syncFields becomes one SyncFieldConfig: its name attribute is the
            // internal type, and its own children's texts are the field list. Adding it to the
            // list before filling it is harmless, since the list holds the same object.
            projectile.syncFields['*'].each { NodeChild fieldConfigNode ->

                SyncFieldConfig syncField = new SyncFieldConfig()
                module.projectile.syncFields.add( syncField )
                syncField.setInternalType( fieldConfigNode.attributes().get("name") as String )
                syncField.fields = new ArrayList<String>()
                fieldConfigNode['*'].each { NodeChild fieldNode ->
                    syncField.fields.add( fieldNode.text().trim() )
                }
            }


            groovy.util.slurpersupport.NodeChildren exchange = configuration.exchange

            module.exchange.url = exchange.url as String
            module.exchange.user = exchange.user as String
            module.exchange.password = exchange.password as String
            module.exchange.mailbox = exchange.mailbox as String
            module.exchange.version = exchange.version as String

            // Same rule as emailAddressCachingMillis: blank skips, while non-numeric text throws
            // and aborts the load.
            if (Strings.emptyToNull( "" + exchange.keepalive ) != null) {
                long keepalive = Long.parseLong( "" + exchange.keepalive )
                module.exchange.keepalive = keepalive
            }

            groovy.util.slurpersupport.NodeChildren sync = configuration.sync

            // Each module gets its own fresh SyncOptions, so settings never leak between modules.
            module.setSyncOptions( new SyncOptions() )
            if (Strings.emptyToNull( "" + sync.mode ) != null) {
                try {
                    // Unlike the number fields, an unknown mode name is caught and printed, and
                    // the SyncOptions default mode stays in place.
                    SyncMode enumValue = SyncMode.valueOf( "" + sync.mode )
                    module.syncOptions.setSyncMode( enumValue )
                } catch (Exception ex) {
                    ex.printStackTrace()
                }
            }

            if (Strings.emptyToNull( "" + sync.noDeleting ) != null) {
                boolean noDeleting = Boolean.valueOf("" + sync.noDeleting )
                module.syncOptions.setNoDeleting( noDeleting )
            }

            // Every child element of accounts adds its trimmed text to the module's accounts.
            configuration.accounts['*'].each { NodeChild account ->
                module.accounts.add( account.text().trim() )
            }

            config.modules.add( module )
        }

        return config
    }
}
