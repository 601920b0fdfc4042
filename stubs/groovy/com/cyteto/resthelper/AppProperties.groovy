/*
 * Replacement of an outside library (com.cyteto.resthelper), written for this project from its callers.
 */
package com.cyteto.resthelper

/**
 * Application settings kept in {folder}/{appName}.properties; each setter writes the file.
 */
class AppProperties {

    private final File file
    private final Properties settings = new Properties()

    AppProperties( File folder, String appName ) {
        file = new File( folder, appName + ".properties" )
        if ( file.isFile() ) {
            file.withInputStream { settings.load( it ) }
        }
    }

    String getApplicationKey() {
        return settings.getProperty( "applicationKey" )
    }

    void setApplicationKey( String applicationKey ) {
        put( "applicationKey", applicationKey )
    }

    String getRestURL() {
        return settings.getProperty( "restURL" )
    }

    void setRestURL( String restURL ) {
        put( "restURL", restURL )
    }

    private void put( String key, String value ) {
        if ( value == null ) {
            settings.remove( key )
        }
        else {
            settings.setProperty( key, value )
        }
        file.getParentFile().mkdirs()
        file.withOutputStream { settings.store( it, null ) }
    }
}
