/*
 * Holds the global settings: the web GUI password hash, the local URL, the Projectile REST
 * connection, the default conflict resolution, autostart, and the module list. findModule selects
 * a module by name, and toString prints the Projectile section followed by each module.
 */
package com.cyteto.excomm.config

import com.cyteto.bsmcommons.StringList
import com.cyteto.syncengine.ConflictResolution

/**
 * This is the primary configuration. It is composed by sub configurations
 * that hold the configurations for specific modules.
 */
class Config {

	/**
	 * Password hash for the web server.
	 */
	String webGuiPasswordHash

	/**
	 * The URL for accessing the server.
	 */
	String localUrl

	/**
	 * The config for Projectile.
	 */
	ProjectileRestConfig projectileRest = new ProjectileRestConfig()

	/**
	 * The module configurations.
	 */
	List<ModuleConfig> modules = []

	/**
	 * This is the default conflict resolution.
	 * 
	 * Default is log.
	 */
	ConflictResolution defaultConflictResolution = ConflictResolution.LOG

	/**
	 * Whether to start automatically.
	 * 
	 * Default is true.
	 */
	boolean autostart = true

	/**
	 * Returns the first module whose name matches, or null if none does. When names are
	 * duplicated, later modules with that name are never returned.
	 */
	ModuleConfig findModule( String name ) {
		return modules.find { it.name == name }
	}


	@Override
	String toString() {
		// Lines are joined with newlines. Each module contributes a header line followed by its
		// JSON from ModuleConfig.toString.
		StringList list = new StringList( '\n' )
		list.add "ProjectileREST"
		list.add projectileRest.toString()
		modules.each {
			list.add( "Module " + it.name )
			list.add( it.toString() )
		}
		return list.toString()
	}

}
