package com.cyteto.excomm.worker;

public class Worker {
  
  
  private boolean stopped = false;
  private volatile Thread thread;
  private TaskQueue queue;
  private TaskPerformer performer;
  

  public Worker( TaskQueue queue, TaskPerformer performer ) {
    this.queue = queue;
    this.performer = performer;
  }
  
  
  public void stop() {
    stopped = true;
    if ( thread != null ) {
      thread.interrupt();
      thread = null;
    }
  }
  
  
  public void start() {
    if ( thread != null ) {
      stopped = true;
      thread.interrupt();
      thread = null;
    }
    // Each start replaces any earlier thread; interrupting it breaks it out of take, and a thread
    // that is no longer the current one ends its loop.
    thread = new Thread() {
      public void run() {
        setName( "excomm.worker" );
        while ( !stopped && thread == this ) {
          // An interrupt lands here and the loop rechecks both before waiting again.
          try {
            Task task = queue.removeTask( true );
            task.setStatus( TaskStatus.EXECUTING );
            performer.perform( task );
          }
          catch ( InterruptedException e ) {}
        }
      }
    };
    // Reset before starting, or a thread started after stop would exit at once.
    stopped = false;
    thread.start();
  }
  
  
}
