/*
 * Lists the outcomes a configuration check can report: OK, UNTESTED and several error kinds.
 */
package com.cyteto.excomm.status;

public enum ConfigStatus
{
  
  UNTESTED,
  OK,
  FILE_NOT_FOUND,
  CANNOT_READ_FROM_FILE,
  XML_ERROR,
  OTHER_ERROR,
  NO_MODULE_DEFINED
  
}
