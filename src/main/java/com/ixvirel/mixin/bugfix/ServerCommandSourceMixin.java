package com.ixvirel.mixin.bugfix;

import com.ixvirel.config.ConfigManager;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes CommandSourceStack#getPosition() return the source entity's current position
 * whenever the command source was made at its entity's position.
 */
@Mixin(CommandSourceStack.class)
public abstract class ServerCommandSourceMixin {
    @Shadow @Final private Vec3 worldPosition;

    /** Whether the stored position was the entity's own when the source was made. */
    @Unique
    private boolean ixvirel$atEntity;

    @Inject(method = "<init>*", at = @At("RETURN"))
    private void ixvirel$markAtEntity(CallbackInfo ci) {
        Entity entity = ((CommandSourceStack) (Object) this).getEntity();
        ixvirel$atEntity = entity != null && entity.position().equals(worldPosition);
    }

    /**
     * When enabled and the source stands at its entity, the entity's live position wins over the
     * position stored in the source; an explicit position (execute positioned) is kept.
     */
    @Inject(method = "getPosition", at = @At("HEAD"), cancellable = true)
    private void ixvirel$fixGetPosition(CallbackInfoReturnable<Vec3> cir) {
        if (!ConfigManager.INSTANCE.getConfig().getPatches().getFixCommandSourcePosition()) {
            return;
        }

        CommandSourceStack self = (CommandSourceStack) (Object) this;
        Entity entity = self.getEntity();
        // Sources with no entity, such as the console, or with a position set elsewhere (execute
        // positioned) continue into the original method.
        if (entity != null && ixvirel$atEntity) {
            cir.setReturnValue(entity.position());
        }
        // If no entity, fall back to the original vanilla behavior
    }
}
