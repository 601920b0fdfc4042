/*
 * Checked exception for this program's own errors; each constructor passes its message, cause and,
 * in the longest form, the suppression and stack-trace flags straight to Exception.
 */
package com.cyteto.excomm;

public class ExcommException extends Exception
{

  private static final long serialVersionUID = 1L;

  public ExcommException()
  {
    
  }

  public ExcommException( String message )
  {
    super( message );
  }
  
  public ExcommException( Throwable cause )
  {
    super( cause );
  }

  public ExcommException( String message, Throwable cause )
  {
    super( message, cause );
  }

  public ExcommException( String message, Throwable cause,
      boolean enableSuppression, boolean writableStackTrace )
  {
    super( message, cause, enableSuppression, writableStackTrace );
  }

  
  
}
