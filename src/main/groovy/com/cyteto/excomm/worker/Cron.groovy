/*
 * Schedules one Quartz job for each module that has a cron expression, and each job fires the
 * shared callback with its module's name; it also reports how long remains until a module's next
 * firing. The scheduler is created on the first schedule call and shut down by clear, which also
 * forgets the triggers. Scheduling after clear therefore builds a fresh scheduler.
 */
package com.cyteto.excomm.worker

import com.cyteto.excomm.config.ModuleConfig

import org.quartz.CronTrigger
import org.quartz.JobDetail
import org.quartz.Scheduler
import org.quartz.impl.StdSchedulerFactory

class Cron {

    Scheduler scheduler

    CronCallback callback

    /**
     * Keyed by module name so calculateInfo can look up the trigger for a module.
     */
    Map<String, CronTrigger> triggers = new HashMap<String, CronTrigger>()

    Cron( CronCallback callback ) {
        this.callback = callback
    }

    void clear() {
        triggers.clear()
        if ( scheduler != null ) {
            // Passing false means jobs that are running are not waited for.
            scheduler.shutdown( false )
            scheduler = null
        }
    }

    void schedule( ModuleConfig module ) {
        // Modules with a null or blank cron get no job, and calculateInfo later reports NO CRON
        // for them.
        if ( module.cron == null || module.cron.trim().length() <= 0 ) return
        JobDetail job = new JobDetail( "sync_" + module.name, "excomm", CronJob )
        job.jobDataMap[ 'module' ] = module.name
        job.jobDataMap[ 'callback' ] = callback
        CronTrigger trigger = new CronTrigger( "trigger_" + module.name, "excomm", module.cron )

        if ( scheduler == null ) {
            // single worker thread, jobs run one after the other
            Properties props = new Properties()
            props.put("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool")
            props.put("org.quartz.threadPool.threadCount", "1")
            StdSchedulerFactory factory = new StdSchedulerFactory( props )
            scheduler = factory.getScheduler()
            scheduler.start()
        }
        scheduler.scheduleJob( job, trigger )
        triggers.put( module.name, trigger )
    }

    CronInfo calculateInfo( ModuleConfig module ) {
        CronTrigger trigger = triggers.get( module.name )
        if ( trigger == null ) {
            return new CronInfo(
                    module: module.name,
                    message: 'NO CRON',
                    cron: module.cron
                    )
        }

        Date now = new Date()
        Date nextFire = trigger.getFireTimeAfter( now )
        long ms = nextFire.time - now.time

        return new CronInfo(
            module: module.name,
            cron: module.cron,
            nextFire: nextFire,
            secondsToNextFire: (int) ( ms / 1000 )
        )
    }
}
