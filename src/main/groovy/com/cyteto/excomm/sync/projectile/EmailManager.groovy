/*
 * Caches a two-way mapping between lower-cased email addresses and employee ids, built from
 * EmployeeManager.findAll. The cache is filled lazily on first use, after reload() clears it, or
 * once it is older than expireTime as measured by the assignable clock. Static helpers compute set
 * differences between two collections of strings.
 */
package com.cyteto.excomm.sync.projectile

import com.cyteto.excomm.utils.Clock
import com.cyteto.excomm.utils.SystemClock

import de.projectile.restclient.hr.EmployeeManager

class EmailManager implements EmailMapper {

  private Map employeeIds
  private Map emailAdresses
  private long loadTime
  private long expireTime
  private EmployeeManager employeeManager

  Clock clock = new SystemClock()

  EmailManager( long expireTime, EmployeeManager employeeManager ) {
    this.expireTime = expireTime
    this.employeeManager = employeeManager
  }

  String getEmployeeForEmail( String email ) {
    checkLoad()
    // Keys are stored lower-cased, so the input is lower-cased too; a null email looks up the null
    // key.
    return employeeIds[ email?.toLowerCase() ]
  }

  String getEmailForEmployee( String employeeId ) {
    checkLoad()
    return emailAdresses[ employeeId ]
  }

  // Loads the mappings if they were never loaded or have expired
  private void checkLoad() {

    long now = clock.time

    // Reload happens only when strictly past expiry: with expireTime 60000 and loadTime 1000, now
    // 61000 keeps the cache and 61001 reloads.
    boolean expired = ( now - loadTime ) > expireTime

    if ( employeeIds == null || expired ) {

      // New maps are filled first and then assigned, so the old maps stay in place until loading
      // finishes.
      Map newEmployeeIds = new HashMap()
      Map newEmailAdresses = new HashMap()

      employeeManager.findAll().each {
        String mail = it.email?.toLowerCase()
        // Employees sharing an address overwrite each other, and the last one found wins.
        newEmployeeIds.put( mail, it.id )
        newEmailAdresses.put( it.id, mail )
      }

      employeeIds = newEmployeeIds
      emailAdresses = newEmailAdresses
      loadTime = now
    }
  }

  void reload() {
    // A null employeeIds forces the next checkLoad to rebuild regardless of expiry.
    employeeIds = null
    emailAdresses = null
  }

  /**
   * Returns items of to that are absent from from, in to's order; from [a,b] and to [b,c] give
   * [c], while findToAdd gives [a].
   */
  static Collection<String> findToRemove( Collection<String> from, Collection<String> to ) {
    Set toRemove = new LinkedHashSet( to )
    toRemove.removeAll( from )
    return toRemove
  }

  static Collection<String> findToAdd( Collection<String> from, Collection<String> to ) {
    Set toAdd = new LinkedHashSet( from )
    toAdd.removeAll( to )
    return toAdd
  }

  Collection<String> listEmails() {
    checkLoad()
    return emailAdresses.values()
  }
}
