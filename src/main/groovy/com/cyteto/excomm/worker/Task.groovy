/*
 * Describes one unit of sync work for a module, optionally aimed at a single item. Each task takes
 * a unique id from a counter shared by all instances. Equality treats two tasks of the same
 * non-single-item type as duplicates; single-item tasks must also match item type and id. Ordering
 * puts single-item tasks first, then oldest created first. The log collects SyncResult entries.
 */
package com.cyteto.excomm.worker

import com.cyteto.excomm.ItemType
import com.cyteto.syncengine.SyncResult

import java.util.List
import java.util.concurrent.atomic.AtomicLong

class Task implements Comparable<Task> {

    long          id
    TaskStatus    status = TaskStatus.NEW
    String        module
    TaskType      type
    ItemType      itemType
    String        itemId
    long          created
    long          finished
    List<SyncResult> log

    /**
     * Static and atomic, so ids stay distinct (0, 1, 2, …) even when tasks are built on several
     * threads.
     */
    private static AtomicLong ids = new AtomicLong()

    Task(
        String module,
        TaskType type,
        ItemType itemType,
        String itemId
    ) {
        // Uses the current wall-clock millis, which compareTo relies on for age ordering.
        this(module, type, itemType, itemId, System.currentTimeMillis())
    }

    Task(
        String module,
        TaskType type,
        ItemType itemType,
        String itemId,
        long   created
    ) {
        this.module = module
        this.type = type
        this.itemType = itemType
        this.itemId = itemId
        this.created = created

        this.id = ids.andIncrement
    }

    boolean equals( Object o ) {
        Task other = (Task) o
        if( type != other.getType() ) return false
        // For example, two whole-module tasks of the same type are equal even if their modules
        // differ.
        if( !type.isSingleItemTask() ) return true
        if( itemType != other.getItemType() ) return false
        return itemId == other.getItemId()
    }

    int compareTo( Task other ) {
        // For example, a single-item task created at 500 sorts before a whole-module task created
        // at 100.
        if( type.isSingleItemTask() && !other.getType().isSingleItemTask() ) {
            return -1
        }
        if( !type.isSingleItemTask() && other.getType().isSingleItemTask() ) {
            return 1
        }
        return created <=> other.getCreated()
    }

    @Override
    public String toString() {
        if( !type.isSingleItemTask() ) {
            return "${type} ${module} ${created}"
        } else {
            return "${type} ${itemType}:${itemId} ${created}"
        }
    }

}
