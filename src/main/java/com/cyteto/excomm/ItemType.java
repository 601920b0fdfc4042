/*
 * Enumerates three item kinds, calendar entries, companies and persons, as plain constants.
 */
package com.cyteto.excomm;

public enum ItemType
{
  CalendarEntry,
  Company,
  Person
  
}
