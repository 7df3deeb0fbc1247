// Stand-in for Minecraft's MinecraftServer, as a dedicated server with one level: runs ticks, the
// task queue and the command dispatcher on the thread that ticks.
package net.minecraft.server;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

public class MinecraftServer {
    private final ServerLevel overworld = new ServerLevel(this, Level.OVERWORLD);
    private final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    private final Commands commands = new Commands();
    private volatile Thread serverThread = Thread.currentThread();
    private int tickCount;

    public MinecraftServer() {
        ServerLifecycleHooks.setCurrentServer(this);
    }

    public int getTickCount() {
        return tickCount;
    }

    public Iterable<ServerLevel> getAllLevels() {
        return List.of(overworld);
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Queues the task; it runs on the server thread at the end of the next tick. */
    public void execute(Runnable task) {
        pendingTasks.add(task);
    }

    public Commands getCommands() {
        return commands;
    }

    /** The console: permission level 4, replies printed to standard output. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(message -> System.out.println(message.getString()), Vec3.ZERO, 4, null);
    }

    /** One tick: Pre, each level (spawners, then entities), Post, then the queued tasks. */
    public void tickServer() {
        serverThread = Thread.currentThread();
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        overworld.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        Runnable task;
        while ((task = pendingTasks.poll()) != null) task.run();
    }

    /**
     * Ticks while {@code keepRunning} says so, one tick per {@code msPerTick} milliseconds (0 runs
     * free), at a fixed rate as a server schedules them: a late tick is made up by the next.
     */
    public void runServer(long msPerTick, BooleanSupplier keepRunning) throws InterruptedException {
        long next = System.nanoTime();
        while (keepRunning.getAsBoolean()) {
            tickServer();
            next += msPerTick * 1_000_000;
            long left = next - System.nanoTime();
            if (left > 0) Thread.sleep(left / 1_000_000, (int) (left % 1_000_000));
        }
    }

    /** Stand-in helper for hosts: a line typed at the console runs as a command on the server thread. */
    public void runConsoleCommand(String line) {
        execute(() -> commands.performPrefixedCommand(createCommandSourceStack(), line));
    }
}
