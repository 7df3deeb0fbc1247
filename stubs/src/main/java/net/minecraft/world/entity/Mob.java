// Stand-in for Minecraft's Mob: each tick runs the AI step, which walks the mob one step along its
// path, or gives it a new wander target near it when the path is done.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import java.util.Random;

public class Mob extends Entity {
    private final PathNavigation navigation = new PathNavigation(this);
    private final Random random = new Random(getId());
    private boolean persistenceRequired;

    public Mob(Level level) {
        super(level);
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public void setPersistenceRequired() {
        persistenceRequired = true;
    }

    @Override
    public void tick() {
        super.tick();
        customServerAiStep();
    }

    protected void customServerAiStep() {
        if (navigation.isDone()) {
            Vec3 pos = position();
            navigation.moveTo(pos.x + random.nextInt(21) - 10, pos.y, pos.z + random.nextInt(21) - 10, 1.0);
        } else {
            navigation.tick();
        }
    }
}
