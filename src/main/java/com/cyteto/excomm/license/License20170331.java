/*
 * Valid in any year before 2017 and, in 2017, only through March: Calendar.MONTH counts from zero,
 * so only months 0 to 2 pass.
 */
package com.cyteto.excomm.license;

import java.util.Calendar;

public class License20170331 extends License
{

  @Override
  public boolean isValid()
  {
    final Calendar c = Calendar.getInstance();
    
    if( c.get( Calendar.YEAR ) < 2017 ) return true;
    if( c.get( Calendar.YEAR ) == 2017 ) return c.get( Calendar.MONTH ) < 3;
    
    return false;
  }

}
