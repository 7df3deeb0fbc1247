package com.ixvirel.mixin.compat.cobbreeding;

import com.ixvirel.config.ConfigManager;

import kotlin.text.Regex;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Targets the Kotlin file-facade class {@code SemVerKt} in Cobbreeding by its binary name.
 *
 * <p>{@code @Pseudo} with {@code targets} lets the mixin be skipped when Cobbreeding is absent.
 * The {@code Regex} built inside {@code toSemVer} is replaced with a cached instance.
 */
@Pseudo
@Mixin(targets = "ludichat.cobbreeding.utils.SemVerKt", remap = false)
public abstract class SemVerKtMixin {

    /** Pre-compiled regex accepting multi-digit version components and a literal {@code .},
     * {@code _} or {@code -} before the suffix. */
    @Unique
    private static final Regex COBBLEOPT_FIXED_REGEX =
            new Regex("^\\d+(\\.\\d+(\\.\\d+([._-].+)?)?)?$");

    /** Pre-compiled copy of the original pattern, used when the fix is disabled. */
    @Unique
    private static final Regex COBBLEOPT_ORIGINAL_REGEX =
            new Regex("^\\d(\\.\\d(\\.\\d([.-_].+)?)?)?$");

    /**
     * Every Regex constructed in toSemVer is redirected here, so the pattern argument is ignored
     * and one of the two cached instances is returned instead of compiling a new Regex per call.
     */
    @Redirect(
            method = "toSemVer",
            at = @At(
                    value = "NEW",
                    target = "(Ljava/lang/String;)Lkotlin/text/Regex;"
            ),
            remap = false
    )
    private static Regex ixvirel$cachedRegex(String pattern) {
        // The config is read on every call, so toggling the patch takes effect without a restart;
        // both regexes are already compiled, so switching costs nothing.
        if (ConfigManager.INSTANCE.getConfig().getPatches().getFixCobbreedingSemVer()) {
            return COBBLEOPT_FIXED_REGEX;
        }
        return COBBLEOPT_ORIGINAL_REGEX;
    }
}
