/*
 * Serializes a Config into an XML document rooted at excomm by streaming it through Groovy's
 * MarkupBuilder to the given Writer. Global settings and the REST block come first, then one
 * module element per configured module with its schedule, credentials, type lists, field mappings
 * and accounts.
 */
package com.cyteto.excomm.config

import groovy.xml.MarkupBuilder

class XmlWriter {
	
	static void write( Config config, Writer writer ) {
		
		def xml = new MarkupBuilder( writer )
		// Attributes such as the module name are written with double quotes instead of
		// MarkupBuilder's default single quotes.
		xml.useDoubleQuotes = true
		
		xml.excomm {
			
			webGuiPasswordHash config.webGuiPasswordHash
			localUrl config.localUrl
			defaultConflictResolution config.defaultConflictResolution.toString()
			autostart config.autostart
			
			projectileREST {
				
				baseUrl config.projectileRest.baseUrl
				applicationKey config.projectileRest.applicationKey
				encoding config.projectileRest.encoding
				emailAddressCachingMillis config.projectileRest.emailAddressCachingMillis
				
			}
			
			'modules' {
				
				config.modules.each { mod ->
					
					'module' ( name: mod.name ) {
						
						daysPast mod.daysPast
						daysFuture mod.daysFuture
						
						cron mod.cron
						
						projectile {
							
							clientId mod.projectile.clientId
							user mod.projectile.user
							password mod.projectile.password
							
							allowImport {
								// Each allowed type becomes its own repeated type element, so an
								// empty list yields an empty allowImport element.
								mod.projectile.allowImport.each { type( it ) }
							}
							
							allowExport {
								mod.projectile.allowExport.each { type( it ) }
							}
							
							syncFields {
								mod.projectile.syncFields.each { cfg ->
									sync( name: cfg.internalType ) {
										// Fields are grouped under a sync element whose name
										// attribute is the internal type.
										cfg.fields.each { field( it ) }
									}
								}
							}
							
						}
						
						exchange {
							
							url mod.exchange.url
							user mod.exchange.user
							password mod.exchange.password
							mailbox mod.exchange.mailbox
							version mod.exchange.version
							keepalive mod.exchange.keepalive
							
						}
						
						sync {
							
							mode mod.syncOptions.syncMode.toString()
							
						}
						
						accounts {
							
							mod.accounts.each { acc ->
								
								account acc
								
							}
							
						}
						
					}
					
				}
				
			}
			
		}
		
		// This also closes the caller's writer, so nothing more can be written to it afterwards.
		writer.close()
		
	}
	
}
