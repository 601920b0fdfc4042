package com.cyteto.excomm.worker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Thread-safe task queue.
 */
public class TaskQueue implements Iterable< Task > {

  
  /**
   * Tasks come out by their natural ordering.
   */
  private PriorityBlockingQueue< Task > queue = new PriorityBlockingQueue<>();
  
  
  /**
   * Adds task.
   */
  public synchronized QueueReply addTask( Task task ) {
    // Duplicates are judged by Task.equals against tasks still queued. WAITING is set before the
    // offer, so it cannot overwrite the EXECUTING status of a worker that takes the task at once.
    if ( queue.contains( task ) ) {
      return QueueReply.DUPLICATE;
    }
    task.setStatus( TaskStatus.WAITING );
    if ( queue.offer( task ) ) {
      return QueueReply.OK;
    } else {
      return QueueReply.FULL;
    }
  }
  
  
  /**
   * Blocking waits for a task; non-blocking returns null when empty.
   */
  public Task removeTask( boolean blocking ) throws InterruptedException {
    if ( blocking ) {
      return queue.take();
    } else {
      return queue.poll();
    }
  }
  
  
  public Iterator< Task > iterator() {
    // Walks a snapshot copy in no priority order; later queue changes are not seen.
    return new ArrayList<>(queue).iterator();
  }
  
  
  public int size() {
    return queue.size();
  }
  
  
  public void clear() {
    queue.clear();
  }

  
  public Task find( String taskId ) {
    // Throws NumberFormatException when taskId is null or not a number.
    long taskIdNumber = Long.valueOf(taskId);
    for ( Task task : this ) {
      if ( task.getId() == taskIdNumber ) {
        return task;
      }
    }
    return null;
  }

  
  public boolean deleteTask( String taskId ) {
    Task task = find(taskId);
    if ( task != null ) {
      return queue.remove(task);
    } else {
      return false;
    }
  }
  
}
