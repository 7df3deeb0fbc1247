package com.ixvirel.mixin.bugfix;

import com.ixvirel.config.ConfigManager;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes CommandSourceStack#getPosition() return the source entity's current position
 * whenever the command source has an entity.
 */
@Mixin(CommandSourceStack.class)
public abstract class ServerCommandSourceMixin {
    /**
     * When enabled and an entity is attached, the entity's live position always wins over the
     * position stored in the source.
     */
    @Inject(method = "getPosition", at = @At("HEAD"), cancellable = true)
    private void ixvirel$fixGetPosition(CallbackInfoReturnable<Vec3> cir) {
        if (!ConfigManager.INSTANCE.getConfig().getPatches().getFixCommandSourcePosition()) {
            return;
        }

        CommandSourceStack self = (CommandSourceStack) (Object) this;
        Entity entity = self.getEntity();
        // Sources with no entity, such as the console, continue into the original method.
        if (entity != null) {
            cir.setReturnValue(entity.position());
        }
        // If no entity, fall back to the original vanilla behavior
    }
}
