/*
 * Clock whose time stays at zero until a caller assigns it.
 */
package com.cyteto.excomm.utils

/**
 * Return a time set from the outside.
 * It needs to be updated.
 */
class SimpleClock implements Clock {

    long time = 0

}
