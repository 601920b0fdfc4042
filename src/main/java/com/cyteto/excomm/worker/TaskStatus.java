/*
 * Task states: TaskQueue sets WAITING on add, Worker sets EXECUTING before performing.
 */
package com.cyteto.excomm.worker;

public enum TaskStatus {

  NEW, WAITING, EXECUTING, FINISHED
  
}
