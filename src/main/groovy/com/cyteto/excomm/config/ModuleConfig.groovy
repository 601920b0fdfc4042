/*
 * Describes one synchronized module: its name, the number of past and future days to sync, its
 * Projectile and Exchange connections, cron schedule, accounts and sync options. toString returns
 * pretty-printed JSON with both passwords masked.
 */
package com.cyteto.excomm.config

import com.cyteto.syncengine.SyncOptions

import groovy.json.JsonOutput
import groovy.transform.CompileStatic

/**
 * This is the configuration for a module.
 */
@CompileStatic
class ModuleConfig {

	/**
	 * Name of the module.
	 */
	String name

	/**
	 * Past days being synchronized.
	 */
	int daysPast = 5

	/**
	 * Future days being synchronized.
	 */
	int daysFuture = 90

	/**
	 * The Projectile service configuration.
	 */
	ProjectileConfig projectile = new ProjectileConfig()

	/**
	 * The Exchange service configuration.
	 */
	ExchangeConfig exchange = new ExchangeConfig()

	/**
	 * Cron expression for the synchronization.
	 */
	String cron

	/**
	 * Accounts of this module.
	 */
	List<String> accounts = []

	/**
	 * Synchronization configuration.
	 */
	SyncOptions syncOptions = new SyncOptions()


	@Override
	String toString() {
		// Mask the passwords while serializing to JSON, then restore them.
		String p1 = exchange.password
		String p2 = projectile.password
		exchange.password = "**********"
		projectile.password = "**********"
		// JsonOutput serializes the bean properties, so the nested projectile and exchange configs
		// appear in full except for the two replaced passwords.
		String safe = JsonOutput.prettyPrint(JsonOutput.toJson(this))
		// Restoring both passwords keeps the real credentials on this object for later use, for
		// example by getRestConfig and ExchangeServiceFactory.
		exchange.password = p1
		projectile.password = p2
		return safe
	}


}
