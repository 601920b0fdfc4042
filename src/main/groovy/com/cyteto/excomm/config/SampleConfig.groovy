/*
 * Writes a bundled example configuration next to the expected config file so a first-time user can
 * start from it, and logs at fatal level how to activate it. An existing example is never
 * overwritten; in that case only the instructions are logged again.
 */
package com.cyteto.excomm.config

import com.google.common.io.ByteStreams

import org.apache.log4j.Logger

// ############################################################################
class SampleConfig {

  static Logger log = Logger.getLogger( SampleConfig.class )



  public static void createSample() {

    // The example goes in the same directory as the file XmlLoader reports, under a different name
    // so it is not loaded until renamed.
    File sampleFile = new File( XmlLoader.getFile().getParentFile(), "excomm.xml.example" )

    if ( sampleFile.exists() ) {

      log.fatal( "----------------------------------------------------------------------------")
      log.fatal( "A sample config file exists: " + sampleFile.getAbsolutePath() )
      log.fatal( "Please rename it to        :" + XmlLoader.getFile().getAbsoluteFile() )
      log.fatal( "and change the settings in the file to your needs." )
      log.fatal( "----------------------------------------------------------------------------")

    } else {

      // Creates the config directory if it is missing, since FileOutputStream fails when the
      // parent directory does not exist.
      sampleFile.getParentFile().mkdirs()

      InputStream input = SampleConfig.class.getResourceAsStream( "/excomm.xml.example" )
      OutputStream output = new FileOutputStream( sampleFile )
      ByteStreams.copy( input, output )
      input.close()
      output.close()

      log.fatal( "----------------------------------------------------------------------------")
      log.fatal( "A sample config file was created: " + sampleFile.getAbsolutePath() )
      log.fatal( "Please rename it to             :" + XmlLoader.getFile().getAbsoluteFile() )
      log.fatal( "and change the settings in the file to your needs." )
      log.fatal( "----------------------------------------------------------------------------")

    }

  }



}
