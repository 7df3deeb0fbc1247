package com.ixvirel.mixin.patches;

import com.cobblemon.mod.common.block.BerryBlock;
import com.ixvirel.config.ConfigManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Disables the block entity ticker when optimization is enabled.
 * The block shell uses vanilla random ticks instead; when a tick occurs
 * on an immature berry, we look up the BlockEntity and subtract the game time
 * elapsed since its last advancement from its stage timer.
 */
@Mixin(value = BerryBlock.class, remap = false)
public abstract class BerryBlockTickerMixin {
    
    /**
     * Disable the block entity ticker when optimization is enabled.
     */
    @Inject(
        method = "getTicker",
        at = @At("HEAD"),
        cancellable = true,
        remap = true
    )
    private <T extends net.minecraft.world.level.block.entity.BlockEntity> void ixvirel$disableTicker(
        net.minecraft.world.level.Level level, 
        net.minecraft.world.level.block.state.BlockState state, 
        net.minecraft.world.level.block.entity.BlockEntityType<T> type, 
        CallbackInfoReturnable<net.minecraft.world.level.block.entity.BlockEntityTicker<T>> cir
    ) {
        // Returning null removes the per-tick ticker entirely; growth then only advances through
        // randomTick and the scheduled tick below.
        if (ConfigManager.INSTANCE.getConfig().getPatches().getBerryTickerOptimization()) {
            cir.setReturnValue(null);
        }
    }
    
    /**
     * Enable vanilla random ticks for growing, unrooted berries while the optimization is on.
     */
    public boolean isRandomlyTicking(net.minecraft.world.level.block.state.BlockState state) {
        if (!ConfigManager.INSTANCE.getConfig().getPatches().getBerryTickerOptimization()) return false;
        
        // Stages below 5 still grow; roots and age 5 and up are left out of random ticking.
        int age = state.getValue(com.cobblemon.mod.common.block.BerryBlock.Companion.getAGE());
        boolean isRooted = state.getValue(com.cobblemon.mod.common.block.BerryBlock.Companion.getIS_ROOTED());
        
        // With the flag off this returns false, so the block does not random tick at all.
        return age < 5 && !isRooted;
    }
    
    public void randomTick(
        net.minecraft.world.level.block.state.BlockState state, 
        net.minecraft.server.level.ServerLevel level, 
        net.minecraft.core.BlockPos pos, 
        net.minecraft.util.RandomSource random
    ) {
        if (!ConfigManager.INSTANCE.getConfig().getPatches().getBerryTickerOptimization()) return;

        // Rooted berries are skipped, matching isRandomlyTicking.
        if (state.getValue(com.cobblemon.mod.common.block.BerryBlock.Companion.getIS_ROOTED())) return;

        net.minecraft.world.level.block.entity.BlockEntity be = level.getBlockEntity(pos);
        if (!(be instanceof com.cobblemon.mod.common.block.entity.BerryBlockEntity)) return;

        com.cobblemon.mod.common.block.entity.BerryBlockEntity berryBE =
                (com.cobblemon.mod.common.block.entity.BerryBlockEntity) be;
        com.ixvirel.ext.CobbleoptBerryEntityExt ext =
                (com.ixvirel.ext.CobbleoptBerryEntityExt) berryBE;

        long currentTime = level.getGameTime();
        long lastTick = ext.ixvirel$getLastTickTime();
        // The first tick after placement or load without a stored time counts as one tick, not as
        // the whole world age.
        long deltaLong = lastTick > 0 ? currentTime - lastTick : 1;
        // Clamped to [1, Integer.MAX_VALUE] so a huge gap cannot overflow the int and a same-tick
        // or backwards clock still advances by one; e.g. last 1000, now 1400 gives 400.
        int elapsed = (int) Math.max(1, Math.min(deltaLong, Integer.MAX_VALUE));

        // Recorded before the timer update so the next random tick measures only the time since
        // this one.
        ext.ixvirel$setLastTickTime(currentTime);

        // Apply retained ticks
        int curTimer = berryBE.getStageTimer();
        if (curTimer > 0) {
            // Floored at zero, e.g. timer 300 with 400 elapsed becomes 0 rather than -100.
            int newTimer = Math.max(0, curTimer - elapsed);
            berryBE.setStageTimer(newTimer);
            curTimer = newTimer;
        }

        // If the stage timer ran out, schedule an immediate tick to trigger the transition
        if (curTimer <= 0) {
            com.cobblemon.mod.common.block.BerryBlock self = (com.cobblemon.mod.common.block.BerryBlock)(Object)this;
            // Checked first so repeated random ticks on a ripe timer do not stack duplicate
            // scheduled ticks.
            if (!level.getBlockTicks().hasScheduledTick(pos, self)) {
                level.scheduleTick(pos, self, 1);
            }
        }
    }
    
    /**
     * Intercept scheduled ticks for instant stage transitions.
     */
    public void tick(
        net.minecraft.world.level.block.state.BlockState state, 
        net.minecraft.server.level.ServerLevel level, 
        net.minecraft.core.BlockPos pos, 
        net.minecraft.util.RandomSource random
    ) {
        if (!ConfigManager.INSTANCE.getConfig().getPatches().getBerryTickerOptimization()) return;
        
        if (state.getValue(com.cobblemon.mod.common.block.BerryBlock.Companion.getIS_ROOTED())) return;

        com.cobblemon.mod.common.block.BerryBlock self = (com.cobblemon.mod.common.block.BerryBlock)(Object)this;
        
        // Let Cobblemon's growth logic advance the berry
        self.growHelper(level, random, pos, state, false);
        
        // Update the last tick time for future retained calculations
        net.minecraft.world.level.block.entity.BlockEntity be = level.getBlockEntity(pos);
        // Resetting after growth keeps the next delta from counting time already spent on this
        // stage.
        if (be instanceof com.ixvirel.ext.CobbleoptBerryEntityExt) {
            ((com.ixvirel.ext.CobbleoptBerryEntityExt) be).ixvirel$setLastTickTime(level.getGameTime());
        }
    }
}
