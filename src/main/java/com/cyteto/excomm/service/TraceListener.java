package com.cyteto.excomm.service;

import microsoft.exchange.webservices.data.misc.ITraceListener;

import org.apache.log4j.Logger;

/**
 * Writes the EWS trace of an ExchangeService to the log4j logger at debug level.
 */
public class TraceListener implements ITraceListener
{

  private static final Logger logger = Logger.getLogger( TraceListener.class );

  @Override
  public void trace( String traceType, String traceMessage )
  {
    if( logger.isDebugEnabled() )
    {
      logger.debug( traceType + ": " + traceMessage );
    }
  }

}
