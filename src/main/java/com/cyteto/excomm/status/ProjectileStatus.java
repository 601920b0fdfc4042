/*
 * Lists the outcomes a Projectile check can report, from OK to access and connection errors.
 */
package com.cyteto.excomm.status;

public enum ProjectileStatus
{
  
  UNTESTED,
  OK,
  NO_ACCESS_TO_EMPLOYEES,
  UNAUTHORIZED,
  NO_ACCESS,
  NOT_FOUND,
  UNKNOWN_ERROR,
  NO_CONNECTION
  
}
