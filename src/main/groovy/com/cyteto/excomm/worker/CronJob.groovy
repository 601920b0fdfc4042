/*
 * Quartz job that reads the callback and module name stored in its job data map and calls the
 * callback with that name.
 */
package com.cyteto.excomm.worker

import com.cyteto.excomm.config.ModuleConfig

import org.quartz.Job
import org.quartz.JobExecutionContext
import org.quartz.JobExecutionException

class CronJob implements Job {

    ModuleConfig config

    @Override
    void execute( JobExecutionContext context ) throws JobExecutionException {
        CronCallback callback = context.jobDetail.jobDataMap[ 'callback' ]
        callback.call( context.jobDetail.jobDataMap[ 'module' ] )
    }

}
