package com.ixvirel

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.Species
import net.minecraft.commands.CommandSourceStack
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.phys.Vec3
import net.neoforged.fml.ModList
import net.neoforged.fml.loading.FMLPaths
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.RegisterCommandsEvent
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path

/**
 * Plays the host for one test class, as the example does: a game directory, the mod constructed
 * as FML would, its commands registered, and server ticks. The mod's state is global, so Surefire
 * gives each test class a JVM of its own.
 */
object TestHost {
    /**
     * The game directory is set as the object initializes, before start constructs the mod, so the
     * config path resolves inside the temp folder.
     */
    val gameDir: Path = Files.createTempDirectory("ixvirel").also { FMLPaths.setGameDir(it) }
    val configFile: Path get() = gameDir.resolve("config/ixvirel.toml")
    lateinit var server: MinecraftServer
    val level: ServerLevel get() = server.overworld()
    private val logBytes = ByteArrayOutputStream()

    /** Everything logged since the host started. */
    val log: String get() = synchronized(logBytes) { logBytes.toString() }

    val species = Species("Pikachu", 25)

    fun start(config: String? = null, mods: List<String> = emptyList()) {
        val err = System.err
        // System.err is teed: output still prints and is also copied for log. The lock guards
        // against writes from other threads.
        System.setErr(PrintStream(object : OutputStream() {
            override fun write(b: Int) {
                err.write(b)
                synchronized(logBytes) { logBytes.write(b) }
            }
        }, true))
        // The base four mods always load; extra ones, such as servercore, are appended.
        ModList.get().setLoadedMods(listOf("minecraft", "neoforge", "cobblemon", "ixvirel") + mods)
        if (config != null) {
            Files.createDirectories(configFile.parent)
            Files.writeString(configFile, config)
        }
        // Spawn passes and identifier lookups only find species registered here.
        PokemonSpecies.register(species)
        server = MinecraftServer()
        IxviRel()
        // Commands are registered after the mod is constructed, so its listener on the bus
        // receives the event.
        NeoForge.EVENT_BUS.post(RegisterCommandsEvent(server.commands.dispatcher))
    }

    /** Runs a command as a source of the given permission level and returns its replies. */
    fun command(line: String, permission: Int = 4): List<String> {
        val replies = mutableListOf<String>()
        // A source of level 0 is an ordinary player; replies are collected as plain strings.
        server.commands.performPrefixedCommand(CommandSourceStack({ replies.add(it.string) }, Vec3.ZERO, permission, null), line)
        return replies
    }

    /** Turns a `patches.*` key on or off, as an operator would. */
    fun patch(key: String, on: Boolean) = check(command("ixvirel set patches.$key $on") == listOf("[IxviRel] Set patches.$key = $on"))

    /** What completing a partial command offers. */
    fun complete(input: String): List<String> =
        server.commands.dispatcher.getCompletionSuggestions(input, CommandSourceStack({}, Vec3.ZERO, 4, null)).get().list

    /** Ticks the server at a fixed rate of one tick per [msPerTick] milliseconds, a late tick made up by the next. */
    fun tick(times: Int = 1, msPerTick: Long = 0) {
        var left = times
        // The loop runs while the predicate holds; "left-- > 0" is true exactly times times.
        server.runServer(msPerTick) { left-- > 0 }
    }

    /** Takes every entity out of the level, so a test starts from an empty world. */
    fun clearLevel() = level.allEntities.toList().forEach { it.discard() }

    fun player(x: Double, z: Double, name: String = "Ash"): ServerPlayer =
        ServerPlayer(level, name).also { it.setPos(x, 64.0, z); level.addFreshEntity(it) }

    fun pokemon(x: Double, z: Double, species: Species = this.species, setup: PokemonEntity.() -> Unit = {}): PokemonEntity =
        PokemonEntity(level, Pokemon(species, 10)).also {
            it.setPos(x, 64.0, z)
            // Setup runs before addFreshEntity, so anything reacting to the join already sees the
            // owner, busy flag or battle.
            it.setup()
            level.addFreshEntity(it)
        }

    /** A Pokemon walking a long straight path along +z, so each AI step that runs moves it 0.25 blocks. */
    fun walker(x: Double, setup: PokemonEntity.() -> Unit = {}): PokemonEntity =
        pokemon(x, 0.0) { navigation.moveTo(x, 64.0, 1000.0, 1.0); setup() }
}
