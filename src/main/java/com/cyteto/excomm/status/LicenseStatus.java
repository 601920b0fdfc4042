/*
 * Lists the states a license check can report: untested, valid or invalid.
 */
package com.cyteto.excomm.status;

public enum LicenseStatus
{
  
  UNTESTED,
  VALID,
  INVALID
  
}
