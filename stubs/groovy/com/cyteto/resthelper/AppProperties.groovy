/*
 * Replacement of an outside library (com.cyteto.resthelper), written for this project from its callers.
 */
package com.cyteto.resthelper

/**
 * Application settings kept in {folder}/{appName}.properties; each setter writes the file.
 */
class AppProperties {

    private final File file
    private final Properties properties = new Properties()

    AppProperties( File folder, String appName ) {
        file = new File( folder, appName + ".properties" )
        if ( file.isFile() ) {
            file.withInputStream { properties.load( it ) }
        }
    }

    String getApplicationKey() {
        return properties.getProperty( "applicationKey" )
    }

    void setApplicationKey( String applicationKey ) {
        put( "applicationKey", applicationKey )
    }

    String getRestURL() {
        return properties.getProperty( "restURL" )
    }

    void setRestURL( String restURL ) {
        put( "restURL", restURL )
    }

    private void put( String key, String value ) {
        if ( value == null ) {
            properties.remove( key )
        }
        else {
            properties.setProperty( key, value )
        }
        file.getParentFile().mkdirs()
        file.withOutputStream { properties.store( it, null ) }
    }
}
