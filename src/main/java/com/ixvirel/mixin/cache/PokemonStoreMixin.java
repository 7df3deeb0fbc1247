package com.ixvirel.mixin.cache;

import com.cobblemon.mod.common.api.storage.PokemonStore;
import com.cobblemon.mod.common.api.storage.StorePosition;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.ixvirel.config.ConfigManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Optimized UUID -> Pokemon lookup for PokemonStore, backed by a map cache.
 */
@Mixin(PokemonStore.class)
public abstract class PokemonStoreMixin<T extends StorePosition> {
    
    /**
     * Keyed by the UUID passed to get(); filled only when the lookup succeeds and the config flag
     * is on, and emptied per entry only by remove(Pokemon).
     */
    @Unique
    private final Map<UUID, Pokemon> ixvirel$uuidIndex = new ConcurrentHashMap<>();

    /**
     * Evict from UUID cache when a Pokemon is removed.
     */
    @Inject(
        method = "remove(Lcom/cobblemon/mod/common/pokemon/Pokemon;)Z",
        at = @At("HEAD"),
        remap = false
    )
    private void ixvirel$onRemove(Pokemon pokemon, CallbackInfoReturnable<Boolean> cir) {
        // A null argument has no UUID to evict, so it is skipped rather than dereferenced.
        if (pokemon != null) {
            ixvirel$uuidIndex.remove(pokemon.getUuid());
        }
    }

    /**
     * Attempt to get Pokemon from cache before delegating to the original implementation.
     */
    @Inject(
        method = "get(Ljava/util/UUID;)Lcom/cobblemon/mod/common/pokemon/Pokemon;",
        at = @At("HEAD"),
        cancellable = true,
        remap = false
    )
    private void ixvirel$getCached(UUID uuid, CallbackInfoReturnable<Pokemon> cir) {
        // With the flag off the cache is neither read nor written, so entries stored earlier stay
        // but are ignored until it is turned on again.
        if (!ConfigManager.INSTANCE.getConfig().getPatches().getCachePokemonStoreUuid()) return;

        // ConcurrentHashMap rejects null keys, so a null uuid throws here instead of reaching the
        // original lookup.
        Pokemon cached = ixvirel$uuidIndex.get(uuid);
        if (cached != null) {
            // Cache hit - return immediately
            cir.setReturnValue(cached);
        }
        // Cache miss - let original implementation run and we'll cache the result
    }

    /**
     * After the original get() completes, cache the result if found.
     */
    @Inject(
        method = "get(Ljava/util/UUID;)Lcom/cobblemon/mod/common/pokemon/Pokemon;",
        at = @At("RETURN"),
        remap = false
    )
    private void ixvirel$cacheResult(UUID uuid, CallbackInfoReturnable<Pokemon> cir) {
        if (!ConfigManager.INSTANCE.getConfig().getPatches().getCachePokemonStoreUuid()) return;

        Pokemon result = cir.getReturnValue();
        if (result != null) {
            // Null results are never stored, so a miss always falls through to the original lookup
            // next time.
            ixvirel$uuidIndex.put(uuid, result);
        }
    }
}
