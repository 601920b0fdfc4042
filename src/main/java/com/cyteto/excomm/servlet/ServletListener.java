package com.cyteto.excomm.servlet;

import com.cyteto.excomm.Excomm;

import java.util.EventListener;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class ServletListener
implements
  ServletContextListener,
  EventListener
{

  @Override
  public void contextInitialized( ServletContextEvent sce )
  {
    final Timer timer = new Timer();
    // Runs Excomm.getInstance() on a timer thread 500 ms later, so contextInitialized returns
    // without waiting for it; the timer is then cancelled, which ends its thread.
    timer.schedule( new TimerTask()
    {
      @Override
      public void run()
      {
        Excomm.getInstance();
        timer.cancel();
      }
    }, 500 );
  }
  
  @Override
  public void contextDestroyed( ServletContextEvent sce )
  {
    Excomm.getInstance().stop();
  }

}
