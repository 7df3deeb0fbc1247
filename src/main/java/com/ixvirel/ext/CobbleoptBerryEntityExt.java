package com.ixvirel.ext;

/**
 * Extension interface for BerryBlockEntity to track per-instance tick times
 * for the berry tick optimization.
 */
public interface CobbleoptBerryEntityExt {
    /**
     * Gets the game time when this berry was last advanced.
     */
    long ixvirel$getLastTickTime();
    
    /**
     * Sets the game time for this berry's last advancement.
     */
    void ixvirel$setLastTickTime(long tickTime);
}
