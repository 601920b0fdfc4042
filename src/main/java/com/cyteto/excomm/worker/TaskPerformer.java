/*
 * Callback the Worker thread invokes to execute each task it takes.
 */
package com.cyteto.excomm.worker;

public interface TaskPerformer {

  public void perform( Task task );
  
}
