// Stand-in for Cobblemon's PokemonStoreManager: one PC per player, made on first use.
package com.cobblemon.mod.common.api.storage;

import com.cobblemon.mod.common.api.storage.pc.PCStore;
import net.minecraft.core.RegistryAccess;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PokemonStoreManager {
    private final Map<UUID, PCStore> pcs = new ConcurrentHashMap<>();

    public PCStore getPC(UUID playerId, RegistryAccess registryAccess) {
        return pcs.computeIfAbsent(playerId, id -> new PCStore(30));
    }
}
