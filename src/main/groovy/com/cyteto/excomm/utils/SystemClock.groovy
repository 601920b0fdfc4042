/*
 * Clock that reports the current system time in epoch milliseconds.
 */
package com.cyteto.excomm.utils

class SystemClock implements Clock {

    long getTime() {
        return System.currentTimeMillis()
    }

}
