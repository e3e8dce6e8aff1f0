/*
 * Tracks which peers count as connected for each profile key by combining two inputs: seeded
 * snapshots of the peers on a profile, and explicit per-peer connected flags recorded from
 * broadcasts. A caller must take a token from beginProfileSeed before it calls
 * replaceProfileSnapshot with that token. Each broadcast, adapter loss or newer seed makes older
 * tokens stale, and a stale snapshot is dropped. The explicit flags override seeded membership,
 * and all state is guarded by one lock.
 */
package com.evtavan.headunitrevived.carplay.debug

import java.util.LinkedHashMap

internal class ClassicProfileSeedRegistry<Peer> {
    private val lock = Any()
    /**
     * Incremented on adapter loss, so any token issued before the loss no longer matches.
     */
    private var adapterEpoch = 0L
    private val seededProfiles = LinkedHashMap<String, MutableSet<Peer>>()
    private val protectedStates = LinkedHashMap<Peer, MutableMap<String, Boolean>>()
    private val seedVersions = LinkedHashMap<String, Long>()
    private val broadcastVersions = LinkedHashMap<String, Long>()

    data class SeedToken(
        val adapterEpoch: Long,
        val key: String,
        val seedVersion: Long,
        val broadcastVersion: Long
    )

    fun clearForAdapterLoss() = synchronized(lock) {
        adapterEpoch++
        seededProfiles.clear()
        protectedStates.clear()
        seedVersions.clear()
        broadcastVersions.clear()
    }

    fun beginProfileSeed(key: String): SeedToken = synchronized(lock) {
        // The count is kept per key, so the newer seed wins: two begins for "a" give versions 1
        // and 2, and a replace using version 1 then fails.
        val next = (seedVersions[key] ?: 0L) + 1L
        seedVersions[key] = next
        SeedToken(adapterEpoch, key, next, broadcastVersions[key] ?: 0L)
    }

    fun replaceProfileSnapshot(seed: SeedToken, peers: Collection<Peer>): Boolean = synchronized(lock) {
        // All three values must still match. For example, a token taken with broadcastVersion 0,
        // followed by recordProtectedState for the same key, finds version 1 here and is rejected.
        if (adapterEpoch != seed.adapterEpoch || seedVersions[seed.key] != seed.seedVersion ||
            (broadcastVersions[seed.key] ?: 0L) != seed.broadcastVersion
        ) return@synchronized false
        seededProfiles.remove(seed.key)
        // An empty snapshot leaves the key absent rather than storing an empty set.
        if (peers.isNotEmpty()) seededProfiles[seed.key] = peers.toMutableSet()
        true
    }

    fun recordProtectedState(key: String, peer: Peer, connected: Boolean) = synchronized(lock) {
        // The version is bumped even when the flag is unchanged, so any seed that is in flight for
        // this key becomes stale.
        broadcastVersions[key] = (broadcastVersions[key] ?: 0L) + 1L
        protectedStates.getOrPut(peer) { LinkedHashMap() }[key] = connected
    }

    fun hasConnectedPeer(isEligible: (Peer) -> Boolean): Boolean = synchronized(lock) {
        // A peer counts if it has any explicit true flag, or if it is seeded under a key where it
        // has no explicit false flag for that key (a missing flag counts as connected).
        protectedStates.any { (peer, states) -> isEligible(peer) && states.values.any { it } } ||
            seededProfiles.any { (key, peers) ->
                peers.any { peer -> isEligible(peer) && protectedStates[peer]?.get(key) != false }
            }
    }

    fun connectedPeers(isEligible: (Peer) -> Boolean): List<Peer> = synchronized(lock) {
        // The linked set removes duplicates and keeps order: peers with explicit flags come first,
        // then seeded peers in key order.
        linkedSetOf<Peer>().apply {
            protectedStates.forEach { (peer, states) ->
                if (isEligible(peer) && states.values.any { it }) add(peer)
            }
            seededProfiles.forEach { (key, peers) ->
                peers.forEach { peer ->
                    if (isEligible(peer) && protectedStates[peer]?.get(key) != false) add(peer)
                }
            }
        }.toList()
    }

    fun findConnectedPeer(isEligible: (Peer) -> Boolean): Peer? = synchronized(lock) {
        // Uses the same order and rules as connectedPeers, so it returns that list's first
        // element, or null.
        protectedStates.entries.firstOrNull { (peer, states) ->
            isEligible(peer) && states.values.any { it }
        }?.key ?: seededProfiles.entries.firstNotNullOfOrNull { (key, peers) ->
            peers.firstOrNull { peer ->
                isEligible(peer) && protectedStates[peer]?.get(key) != false
            }
        }
    }

    fun connectedKeys(peer: Peer): Set<String> = synchronized(lock) {
        val states = protectedStates[peer].orEmpty()
        (seededProfiles.keys + states.keys).filterTo(linkedSetOf()) { key ->
            states[key] ?: (seededProfiles[key]?.contains(peer) == true)
        }
    }
}
