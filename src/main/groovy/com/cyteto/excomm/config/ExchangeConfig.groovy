/*
 * Holds connection settings for one Exchange mailbox.
 */
package com.cyteto.excomm.config

class ExchangeConfig {
	String url
	String user
	String password
	String mailbox
	String version
	long keepalive = 60000
}
