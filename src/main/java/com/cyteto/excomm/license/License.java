/*
 * Base license whose check always passes; subclasses override isValid to add date limits.
 */
package com.cyteto.excomm.license;

public class License
{
  
  public boolean isValid()
  {
    return true;
  }
  
}
