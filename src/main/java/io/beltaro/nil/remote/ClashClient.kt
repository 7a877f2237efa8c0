/*
 * Wraps the core's queries and commands as suspend calls that each run on the IO dispatcher. It
 * turns the core's callback-style collections into lists.
 */
package io.beltaro.nil.remote

import bridge.Bridge
import bridge.ProxyCollection
import bridge.ProxyGroupCollection
import bridge.ProxyGroupItem
import bridge.ProxyItem
import io.beltaro.nil.core.model.General
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The running core, through bridge.Bridge; every call runs off the main thread. */
class ClashClient {
    suspend fun queryGeneral() = core { General(General.Mode.fromString(Bridge.queryGeneral().mode)) }

    suspend fun setProxyMode(mode: General.Mode) = core { Bridge.setProxyMode(mode.name.lowercase()) }

    /** Bytes forwarded since the last query. */
    suspend fun queryBandwidth() = core { Bridge.queryBandwidth().let { it.upload + it.download } }

    suspend fun queryProxyGroups() = core {
        // The core pushes each group through the callback, and the groups are collected into a
        // list in the order they arrive.
        ArrayList<ProxyGroupItem>().also { groups -> Bridge.queryAllProxyGroups(ProxyGroupCollection { groups.add(it) }) }
    }

    suspend fun queryProxies(group: ProxyGroupItem) = core {
        ArrayList<ProxyItem>().also { proxies -> group.queryAllProxies(ProxyCollection { proxies.add(it) }) }
    }

    suspend fun setSelectedProxy(group: String, name: String) = core { Bridge.setSelectedProxy(group, name) }

    private suspend fun <T> core(call: () -> T) = withContext(Dispatchers.IO) { call() }
}

/**
 * Each call gets a new client; the client holds no state, so nothing carries over between calls.
 */
suspend fun <T> withClash(block: suspend ClashClient.() -> T): T = ClashClient().block()
