/*
 * Loads and caches, per module name, the accounts the Exchange sync works with, and checks each
 * one once per load. A module's list comes from its configured accounts or, if there are none,
 * from the email manager. All modules share one timestamp, so once cacheTimeout has passed the
 * whole cache is dropped and each module reloads on its next call.
 */
package com.cyteto.excomm.sync.exchange

import com.cyteto.excomm.Excomm
import com.cyteto.excomm.ExecutionContext
import com.cyteto.excomm.status.AccountStatus
import com.cyteto.excomm.utils.ExcommUtils

import groovy.transform.CompileStatic
import groovy.transform.PackageScope

import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException
import microsoft.exchange.webservices.data.core.service.folder.CalendarFolder
import microsoft.exchange.webservices.data.property.complex.FolderId
import microsoft.exchange.webservices.data.property.complex.Mailbox

import org.apache.log4j.Logger

@CompileStatic
class AccountManager {
  
  private static Logger log = Logger.getLogger( AccountManager )

  private Excomm excomm

  /**
   * Time in milliseconds after timestamp when every cached list is discarded; zero reloads on
   * every call.
   */
  private long cacheTimeout
  private long timestamp

  private Map<String, List<Account>> accountsByModule = [:]

  
  AccountManager( Excomm excomm, long cacheTimeout ) {
    this.excomm = excomm
    this.cacheTimeout = cacheTimeout
  }



  List<Account> getAccounts( String moduleName ) {

    long now = System.currentTimeMillis()
    // timestamp starts at zero, so the first call clears and stamps it; e.g. with cacheTimeout
    // 60000, a call 30000 ms later reuses lists, one at 60000 ms reloads all modules.
    if ( now - timestamp >= cacheTimeout ) {
      accountsByModule = [:]
      timestamp = now
    }

    if ( accountsByModule[ moduleName ] == null ) {
      ExecutionContext context = excomm.createExecutionContext( null, moduleName )

      List eMailAccounts = null

      // Configured accounts take precedence; the email manager list is used only when that list is
      // null or empty.
      List moduleAccounts = context.moduleConfig.accounts
      if ( moduleAccounts != null && !moduleAccounts.isEmpty() ) {
        eMailAccounts = moduleAccounts
      } else {
        eMailAccounts = new ArrayList( context.emailManager.listEmails() )
      }

      // Null addresses are dropped; each other entry becomes a new Account, initially VALID.
      List<Account> accounts = (List<Account>) eMailAccounts.collectMany { email ->
        if ( email != null ) {
          [ new Account( (String) email ) ]
        } else {
          []
        }
      }

      validateAccounts( moduleName, accounts )
      accountsByModule.put( moduleName, accounts )
    }

    accountsByModule.get( moduleName )
  }



  private void validateAccounts( String moduleName, List<Account> accounts ) {

    accounts.each { Account account ->
      validateAccount( moduleName, account )
    }

  }



  @PackageScope
  final void validateAccount( String moduleName, Account account ) {

    // if the account is not a Projectile-account, it must be ignored
    ExecutionContext context = excomm.createExecutionContext( account.email, moduleName )
    // An address with no matching employee is marked INVALID without contacting Exchange.
    if ( !ExcommUtils.employeeWithEmailExists( context, account.email ) ) {
      account.status = AccountStatus.INVALID
      account.description = "projectile user with the email address not found"
    } else {
      try {
        Mailbox mailbox = new Mailbox( account.email )
        FolderId folderId = new FolderId( WellKnownFolderName.Calendar, mailbox )
        // Binding the mailbox's Calendar folder serves only as an access check; any exception
        // marks the account INVALID, and only a ServiceResponseException also sets a description.
        CalendarFolder.bind( context.exchangeServiceFactory.service, folderId )
      } catch ( Exception ex ) {
        log.error ex
        account.status = AccountStatus.INVALID
        if ( ex instanceof ServiceResponseException ) {
          log.warn "can not access account ${account} on exchange server. Errorcode: ${ex.errorCode.toString()}"
          account.description = ex.response.errorMessage
        }
      }
    }
  }



  List<Account> getValidAccounts( String moduleName ) {
    getAccounts( moduleName ).findAll { account -> account.status == AccountStatus.VALID }
  }



  Account getAccountByEmail( String moduleName, String account ) {
    // Matches the email as an exact string and returns null when no cached account matches.
    getAccounts( moduleName ).find { it.email == account }
  }

}
