// Stand-in for NeoForge's FMLPaths: the game directory the host sets, and config/ under it.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private static volatile Path gameDir = Path.of(".");
    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public static void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath().normalize();
    }

    /** The directory, created when missing. */
    public Path get() {
        Path path = gameDir.resolve(relative);
        try {
            return Files.createDirectories(path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
