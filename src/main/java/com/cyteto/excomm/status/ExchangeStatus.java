/*
 * Lists the states an Exchange connection check can report.
 */
package com.cyteto.excomm.status;

public enum ExchangeStatus
{
  
  UNTESTED,
  OK,
  NO_CONNECTION
  
}
