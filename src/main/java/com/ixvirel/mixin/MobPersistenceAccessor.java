/*
 * Exposes Mob's private persistenceRequired flag through a generated Mixin getter method.
 */
package com.ixvirel.mixin;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Mob.class)
public interface MobPersistenceAccessor {
    @Accessor("persistenceRequired")
    boolean ixvirel_isVanillaPersistent();
}
