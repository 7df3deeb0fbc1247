// Stand-in for Cobblemon's BattleFormat.
package com.cobblemon.mod.common.battles;

public class BattleFormat {
    public static final BattleFormat GEN_9_SINGLES = new BattleFormat();
}
