/*
 * License valid only while the local clock's current year is 2016.
 */
package com.cyteto.excomm.license;

import java.util.Calendar;

public class License2016 extends License
{

  @Override
  public boolean isValid()
  {
    final Calendar c = Calendar.getInstance();
    return c.get( Calendar.YEAR ) == 2016;
  }

}
