/*
 * Enumerates two service kinds, calendar and customer, as plain constants.
 */
package com.cyteto.excomm.service;

public enum ServiceType
{
  Calendar,
  Customer
}
