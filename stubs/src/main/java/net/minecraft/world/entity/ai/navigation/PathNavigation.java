// Stand-in for Minecraft's PathNavigation: a straight path to a target, walked a step a tick.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    private static final double STEP = 0.25;
    private final Mob mob;
    private Vec3 target;
    private double speed;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        this.target = new Vec3(x, y, z);
        this.speed = speed;
        // Always true here; Minecraft's returns false when no path to the target is found.
        return true;
    }

    public boolean isDone() {
        return target == null;
    }

    public void stop() {
        target = null;
    }

    public void tick() {
        if (target == null) return;
        Vec3 pos = mob.position();
        Vec3 diff = target.subtract(pos);
        double length = diff.length();
        Vec3 step = length <= STEP * speed ? diff : diff.scale(STEP * speed / length);
        mob.setPos(pos.x + step.x, pos.y + step.y, pos.z + step.z);
        mob.setDeltaMovement(step.x, step.y, step.z);
        if (step == diff) target = null;
    }
}
