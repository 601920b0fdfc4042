/*
 * Holds one mailbox email address with a status, VALID unless given, and an optional reason text.
 */
package com.cyteto.excomm.sync.exchange

import com.cyteto.excomm.status.AccountStatus

class Account {

  String email
  AccountStatus status
  String description

  Account( String email, AccountStatus status = AccountStatus.VALID ) {
    this.email = email
    this.status = status
  }

}
