/*
 * Plain data holder describing a module's cron schedule state.
 */
package com.cyteto.excomm.worker

class CronInfo {

    String module
    String message
    String cron
    Date nextFire
    int secondsToNextFire

}
