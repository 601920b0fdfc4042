/*
 * Builds and caches one EWS ExchangeService from the config and renews it once it is older than
 * the configured keepalive. getService is the only public entry: it checks the cache age and, when
 * needed, calls createExchangeService, which picks the protocol version, sets web credentials, the
 * endpoint URL and a trace listener.
 */
package com.cyteto.excomm.service;

import com.cyteto.excomm.config.ExchangeConfig;

import java.net.URI;
import java.net.URISyntaxException;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.credential.ExchangeCredentials;
import microsoft.exchange.webservices.data.credential.WebCredentials;

public class ExchangeServiceFactory
{

  private ExchangeConfig config;

  /**
   * Time in ms when the cached service was built; 0 until the first build.
   */
  private long created = 0;
  private long keepalive;

  private ExchangeService service;
    
  public ExchangeServiceFactory( ExchangeConfig config )
  {
    this.config = config;
    this.keepalive = config.getKeepalive();
  }

  public ExchangeService getService()
  {
    final long now = System.currentTimeMillis();

    // Renews when nothing is cached or the age reaches keepalive: with keepalive 60000 and created
    // 1000, a call at 61000 builds a new service, and keepalive 0 rebuilds on every call.
    if( service == null || now - created >= keepalive )
    {
      service = createExchangeService();
      created = now;
    }
    
    return service;
  }


  private ExchangeService createExchangeService()
  {
    ExchangeVersion version = ExchangeVersion.Exchange2010_SP2;
    if( config.getVersion() != null )
    {
      try
      {
        // valueOf needs the exact enum constant name; an unknown name is rethrown unchecked.
        version = ExchangeVersion.valueOf( config.getVersion() );
      }
      catch( Exception ex )
      {
        throw new RuntimeException( ex );
      }
    }
    ExchangeService exchangeServer = new ExchangeService( version );
    
    final ExchangeCredentials credentials = new WebCredentials(
        config.getUser(), config.getPassword() );
    
    exchangeServer.setCredentials( credentials );
    
    try
    {
      exchangeServer.setUrl( new URI( config.getUrl() ) );
    }
    catch( URISyntaxException e )
    {
      throw new RuntimeException( e );
    }
    
    exchangeServer.setTraceListener( new TraceListener() );
    
    return exchangeServer;
  }

}
