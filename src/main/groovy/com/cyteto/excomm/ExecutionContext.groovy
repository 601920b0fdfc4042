/*
 * Builds, for one module configuration and one mailbox address, every object needed to run a
 * synchronization, creating each collaborator the first time its getter is called and keeping it
 * in a field. A call to getSyncEngine pulls in the whole chain. The engine wraps an ExcommBackend,
 * which joins a Projectile-side CalendarBackend and an Exchange-side ExchangeAppointmentBackend.
 * Both sides receive the same EmailManager and FieldSizeManager instances. All Projectile REST
 * managers share one RestConfig built from the module's projectile settings.
 */
package com.cyteto.excomm

import com.cyteto.excomm.config.Config
import com.cyteto.excomm.config.ModuleConfig
import com.cyteto.excomm.service.ExchangeServiceFactory
import com.cyteto.excomm.sync.ExchangeBackend
import com.cyteto.excomm.sync.ExcommBackend
import com.cyteto.excomm.sync.ProjectileBackend
import com.cyteto.excomm.sync.exchange.AppointmentManager
import com.cyteto.excomm.sync.exchange.ExchangeAppointmentBackend
import com.cyteto.excomm.sync.projectile.CalendarBackend
import com.cyteto.excomm.sync.projectile.EmailManager
import com.cyteto.excomm.sync.projectile.FieldSizeManager
import com.cyteto.syncengine.SyncEngine

import de.projectile.restclient.RestConfig
import de.projectile.restclient.hr.EmployeeManager
import de.projectile.restclient.meta.MetaDataManager
import de.projectile.restclient.sync.SyncInfoManager
import de.projectile.restclient.team.CalendarEntryManager

import groovy.transform.CompileStatic

/**
 * This class contains everything that is required to synchronize a module
 * configuration.
 */
@CompileStatic
class ExecutionContext {

	/**
	 * Apart from excomm, moduleConfig, email and config, which the constructor sets, each field
	 * starts null and is filled on the first call to its getter. The getters call one another, so
	 * dependencies are built in whatever order the first request needs.
	 */
	private Excomm excomm
	private SyncEngine syncEngine
	private RestConfig restConfig
	private Config config
	private ModuleConfig moduleConfig
	private EmployeeManager employeeManager
	private SyncInfoManager syncInfoManager
	private CalendarEntryManager calendarEntryManager
	private ExchangeBackend exchangeBackend
	private EmailManager emailManager
	private ExcommBackend excommBackend
	private ProjectileBackend projectileBackend
	private AppointmentManager appointmentManager
	private String email
	private MetaDataManager metaDataManager
	private FieldSizeManager fieldSizeManager
	private ExchangeServiceFactory exchangeServiceFactory

	/**
	 * Only stores its arguments and reads config from excomm, so excomm must not be null. No REST
	 * or Exchange object is created here.
	 */
	ExecutionContext( Excomm excomm, ModuleConfig moduleConfig, String email ) {
		this.excomm = excomm
		this.moduleConfig = moduleConfig
		this.email = email
		this.config = excomm.config
	}

	/**
	 * This is the entry point. The first call builds the full backend chain through
	 * getExcommBackend, and later calls return the same engine.
	 */
	SyncEngine getSyncEngine() {
		if ( syncEngine == null ) {
			syncEngine =
				new SyncEngine( getExcommBackend(), moduleConfig.syncOptions )
		}
		return syncEngine
	}

	ExcommBackend getExcommBackend() {
		if ( excommBackend == null ) {
			// Requesting both sides here means the first call also builds the Projectile and
			// Exchange backends, together with their shared managers.
			excommBackend = new ExcommBackend( config, moduleConfig,
				getProjectileBackend(), getExchangeBackend() )
		}
		return excommBackend
	}

	ProjectileBackend getProjectileBackend() {
		if ( projectileBackend == null ) {
			// The EmailManager and FieldSizeManager passed here are the same instances that
			// getExchangeBackend hands to the Exchange side, because both getters return the
			// cached fields.
			projectileBackend = new CalendarBackend( config,
				getCalendarEntryManager(), getSyncInfoManager(),
				getEmailManager(), getFieldSizeManager() )

		}
		return projectileBackend
	}

	/**
	 * Returns the CalendarEntryManager, created on first use.
	 * @return CalendarEntryManager
	 */
	CalendarEntryManager getCalendarEntryManager() {
		if ( calendarEntryManager == null ) {
			calendarEntryManager = new CalendarEntryManager( getRestConfig() )
		}
		return calendarEntryManager
	}

	/**
	 * Returns the SyncInfoManager, created on first use with its default
	 * query and default values.
	 * @return SyncInfoManager
	 */
	SyncInfoManager getSyncInfoManager() {
		if ( syncInfoManager == null ) {
			syncInfoManager = new SyncInfoManager( getRestConfig() )

			// The module name is the only value that varies between modules. The other three keys
			// are fixed strings.
			Map map = [
				interfaceClass: 'EXCOMM',
				interfaceInstance: moduleConfig.name,
				internalEntityClass: 'CalendarEntry',
				externalEntityClass: 'Appointment'
			]

			syncInfoManager.defaultQuery = map
			// The default values are taken from the default query instead of a separate map, so
			// the two are equal when created.
			syncInfoManager.defaultValues = syncInfoManager.defaultQuery

		}
		return syncInfoManager
	}

	/**
	 * Returns the EmployeeManager, created on first use.
	 * @return EmployeeManager
	 */
	EmployeeManager getEmployeeManager() {
		if ( employeeManager == null ) {
			employeeManager = new EmployeeManager( getRestConfig() )
		}
		return employeeManager
	}

	/**
	 * Shared by the calendar entry, sync info, employee and metadata managers, so all four use one
	 * RestConfig built from the module's projectile settings and the global config.
	 */
	private RestConfig getRestConfig() {
		if ( restConfig == null ) {
			restConfig = getModuleConfig().projectile.createRestConfig( config )
		}
		return restConfig
	}

	ExchangeBackend getExchangeBackend() {
		if ( exchangeBackend == null ) {
			exchangeBackend = new ExchangeAppointmentBackend(
				getAppointmentManager(), getEmailManager(), getFieldSizeManager()
			)
		}
		return exchangeBackend
	}

	AppointmentManager getAppointmentManager() {
		if ( appointmentManager == null ) {
			// The context's email address is passed on here, and this is the only place the class
			// uses it.
			appointmentManager = new AppointmentManager(
				getExchangeServiceFactory(), email )
		}
		return appointmentManager
	}

	FieldSizeManager getFieldSizeManager() {
		if ( fieldSizeManager == null ) {
			fieldSizeManager = new FieldSizeManager( getMetaDataManager() )
		}
		return fieldSizeManager
	}

	EmailManager getEmailManager() {
		if ( emailManager == null ) {
			// The caching period comes from the global Projectile REST settings, so every module
			// uses the same value.
			emailManager = new EmailManager(
				config.projectileRest.emailAddressCachingMillis,
				getEmployeeManager()
			)
		}
		return emailManager
	}

	MetaDataManager getMetaDataManager() {
		if ( metaDataManager == null ) {
			metaDataManager = new MetaDataManager( getRestConfig() )
		}
		return metaDataManager
	}

	ExchangeServiceFactory getExchangeServiceFactory() {
		if ( exchangeServiceFactory == null ) {
			// The factory receives only this module's Exchange settings.
			exchangeServiceFactory =
				new ExchangeServiceFactory( moduleConfig.exchange )
		}
		return exchangeServiceFactory
	}

	ModuleConfig getModuleConfig() {
		return moduleConfig
	}

}
