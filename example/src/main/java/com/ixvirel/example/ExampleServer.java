package com.ixvirel.example;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.spawning.spawner.PlayerSpawner;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Plays the host for the mod on the stand-ins: a dedicated server with one level, two players, a
 * Cobblemon spawner per player and wild Pokemon around them. Each line typed at standard input runs
 * as a console command; the end of input stops the server.
 *
 * Settings (system properties): ixvirel.gameDir (default "run"), ixvirel.msPerTick (a tick held to
 * this many milliseconds; unset runs free), ixvirel.pokemon (wild Pokemon placed, default 60),
 * ixvirel.mods (other mod ids present, comma separated, e.g. "servercore").
 */
public final class ExampleServer {
    /**
     * Volatile because the flag is set through server.execute and read by the stop condition that
     * runServer polls, while the console runs on its own thread.
     */
    private static volatile boolean running = true;

    public static void main(String[] args) throws Exception {
        FMLPaths.setGameDir(Path.of(System.getProperty("ixvirel.gameDir", "run")));
        List<String> mods = new ArrayList<>(List.of("minecraft", "neoforge", "cobblemon", "ixvirel"));
        // Each comma-separated id is added as written, with no trimming.
        mods.addAll(Arrays.asList(System.getProperty("ixvirel.mods", "").split(",")));
        // This is set before the mod class is constructed, so any ModList check made during
        // construction sees these ids.
        ModList.get().setLoadedMods(mods);
        // A value of 0 leaves the tick rate unheld.
        long msPerTick = Long.getLong("ixvirel.msPerTick", 0L);
        int wild = Integer.getInteger("ixvirel.pokemon", 60);

        // Cobblemon's species, as its data would register them.
        for (Species species : List.of(new Species("Pikachu", 25), new Species("Eevee", 133), new Species("Bulbasaur", 1),
                new Species("Zubat", 41), new Species("Mewtwo", 150, "legendary"), new Species("Mew", 151, "mythical"))) {
            // Species are registered before the mod is built and before the wild Pokemon below
            // pick from getSpecies.
            PokemonSpecies.register(species);
        }

        MinecraftServer server = new MinecraftServer();
        // FML constructs the class that carries @Mod.
        Class<?> modClass = Class.forName("com.ixvirel.IxviRel");
        System.out.println("Constructing mod " + modClass.getAnnotation(Mod.class).value());
        modClass.getDeclaredConstructor().newInstance();
        // This is posted after construction, so the handlers the mod put on the bus receive it.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));

        ServerLevel level = server.overworld();
        // The fixed seed gives the same species, levels, shiny rolls and placements on every run.
        Random random = new Random(42);
        List<ServerPlayer> players = List.of(new ServerPlayer(level, "Ash"), new ServerPlayer(level, "Misty"));
        for (int i = 0; i < players.size(); i++) {
            ServerPlayer player = players.get(i);
            // Players stand 60 blocks apart on x: Ash at 0 and Misty at 60.
            player.setPos(i * 60, 64, 0);
            level.addFreshEntity(player);
            level.customSpawners.add(new PlayerSpawner(player, i)::tick);
        }
        List<Species> species = PokemonSpecies.getSpecies();
        for (int i = 0; i < wild; i++) {
            // Levels run from 1 to 50 inclusive.
            PokemonEntity entity = new PokemonEntity(level, new Pokemon(species.get(random.nextInt(species.size())), 1 + random.nextInt(50)));
            // About one in twenty is shiny.
            entity.getPokemon().setShiny(random.nextInt(20) == 0);
            // The Pokemon alternate between the players.
            ServerPlayer near = players.get(i % players.size());
            double angle = random.nextDouble() * Math.PI * 2;
            // Distance runs from 8 up to, but not including, 100 blocks.
            double distance = 8 + random.nextDouble() * 92;
            entity.setPos(near.position().x + Math.cos(angle) * distance, 64, near.position().z + Math.sin(angle) * distance);
            level.addFreshEntity(entity);
        }

        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                String line;
                while ((line = in.readLine()) != null) {
                    if (!line.isBlank()) server.runConsoleCommand(line.trim());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // This is reached at end of input or after a read error. The stop goes through
            // server.execute so the flag flips on the server's own schedule.
            server.execute(() -> running = false);
        }, "Server console handler");
        // Daemon, so a readLine still blocked after runServer returns cannot keep the JVM alive.
        console.setDaemon(true);
        console.start();

        server.runServer(msPerTick, () -> running);
        System.out.println("Stopping server");
    }
}
