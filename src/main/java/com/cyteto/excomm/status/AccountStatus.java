/*
 * Two-state flag telling whether an account is valid or invalid.
 */
package com.cyteto.excomm.status;

public enum AccountStatus
{
  
  VALID,
  INVALID
  
}
