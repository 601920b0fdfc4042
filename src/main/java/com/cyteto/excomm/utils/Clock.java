package com.cyteto.excomm.utils;

/**
 * Supplies the current time as a long. Implementations decide where it comes from.
 */
public interface Clock {

    /**
     * Get the current time.
     */
    public long getTime();
}
