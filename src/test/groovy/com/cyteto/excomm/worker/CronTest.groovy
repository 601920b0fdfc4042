/*
 * Cron puts module runs into the queue of the Excomm instance and a Worker takes tasks from that
 * queue and hands them to a TaskPerformer. The first test uses a performer that only records
 * tasks, so it sees what one cron firing queues without running a sync, and it clears cron, worker
 * and queue so nothing reaches later tests. The second test starts one Worker five times and
 * checks that each earlier thread ends.
 */
package com.cyteto.excomm.worker

import com.cyteto.excomm.Excomm
import com.cyteto.excomm.config.ModuleConfig
import org.junit.Test

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

import static com.cyteto.excomm.StandIns.excomm

class CronTest {

    @Test
    void cronQueuesTheModuleRunsAndTheWorkerPerformsThem() {
        Excomm excomm = excomm()
        // A cron firing every second, so the next fire is at most one second away.
        ModuleConfig module = new ModuleConfig( name: "main", cron: "* * * * * ?" )
        Cron cron = new Cron( excomm )
        LinkedBlockingQueue<Task> performed = new LinkedBlockingQueue<>()
        // The performer only records tasks; no sync runs.
        Worker worker = new Worker( excomm.queue, { Task task -> performed.add( task ) } as TaskPerformer )
        try {
            cron.schedule( module )
            assert cron.calculateInfo( module ).secondsToNextFire <= 1
            worker.start()
            // poll gives null after 5 seconds, which then fails the collect; one firing must queue
            // both the Projectile and the Exchange run.
            List<Task> tasks = [ performed.poll( 5, TimeUnit.SECONDS ), performed.poll( 5, TimeUnit.SECONDS ) ]
            assert tasks.collect { [ it.module, it.type ] } as Set ==
                    [ [ "main", TaskType.SyncProjectile ], [ "main", TaskType.SyncExchange ] ] as Set
        }
        finally {
            // Clearing the queue drops tasks from later firings, which would otherwise reach the
            // next worker of the shared Excomm.
            cron.clear()
            worker.stop()
            excomm.queue.clear()
        }
        // With the schedule cleared the module reports "NO CRON".
        assert cron.calculateInfo( module ).message == "NO CRON"
    }

    @Test
    void aSecondStartEndsTheEarlierWorkerThread() {
        Worker worker = new Worker( new TaskQueue(), { Task task -> } as TaskPerformer )
        List<Thread> threads = []
        try {
            5.times {
                worker.start()
                // .@ reads the private thread field directly.
                Thread thread = worker.@thread
                // Waits until the thread blocks in WAITING before starting again.
                while ( thread.state != Thread.State.WAITING ) {
                    Thread.sleep( 10 )
                }
                threads.add( thread )
            }
        }
        finally {
            worker.stop()
        }
        // Every earlier thread must end within two seconds.
        threads.each { Thread thread ->
            thread.join( 2000 )
            assert !thread.alive
        }
    }
}
