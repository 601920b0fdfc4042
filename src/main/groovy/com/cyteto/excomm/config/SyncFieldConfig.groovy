/*
 * Pairs one internal type name with a list of field names for sync settings.
 */
package com.cyteto.excomm.config

// ############################################################################
@SuppressWarnings( "GrUnnecessaryPublicModifier" )
@groovy.transform.CompileStatic
public class SyncFieldConfig {

  String internalType
  List<String> fields

}
