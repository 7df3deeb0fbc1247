// Stand-in for Cobblemon's BattleStartResult: the started battle, or none.
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class BattleStartResult {
    private final PokemonBattle battle;

    public BattleStartResult(PokemonBattle battle) {
        this.battle = battle;
    }

    public BattleStartResult ifSuccessful(Function1<? super PokemonBattle, Unit> action) {
        if (battle != null) action.invoke(battle);
        return this;
    }
}
