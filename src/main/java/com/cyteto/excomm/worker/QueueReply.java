/*
 * Results of TaskQueue.addTask: accepted, rejected by offer, or already queued.
 */
package com.cyteto.excomm.worker;

public enum QueueReply {

  OK, FULL, DUPLICATE
  
}
