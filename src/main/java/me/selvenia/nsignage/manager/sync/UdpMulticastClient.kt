package me.selvenia.nsignage.manager.sync

import android.util.Log
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.MulticastSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * UDP Multicast client for time sync and playable start messages
 * Layer 1: Time synchronization (NTP-like)
 * Layer 2: PLAYABLE_START broadcast
 */
class UdpMulticastClient(
    private val multicastGroup: String = "239.255.255.250",  // Default SSDP multicast group
    private val port: Int = 8889,
    private val zoneId: String,
    private val onTimeSynced: (Long, Long) -> Unit,
    private val onPlayableStartReceived: (String, Int, Long) -> Unit,  // playableId, index, startTime
    private val onNextPlayableStartReceived: (Long) -> Unit,  // startTime for next_playable_start
    private val onConnectionStatusChanged: ((Boolean) -> Unit)? = null
) {
    companion object {
        private const val TAG = "UdpMulticastClient"
        private const val BUFFER_SIZE = 1024  // Small buffer for small messages
    }

    /**
     * IO dispatcher because receive blocks; SupervisorJob keeps one failed child from cancelling
     * the scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var multicastSocket: MulticastSocket? = null
    private var multicastAddress: InetAddress? = null
    private var receiveJob: Job? = null
    @Volatile private var isRunning = false

    // Time synchronization
    @Volatile private var timeOffset = 0L  // Offset from master (in milliseconds)
    @Volatile private var nanoOffset = 0L  // Offset for nanoTime-based high precision timing
    @Volatile private var isSynced = false
    @Volatile private var lastSyncTimestamp = 0L  // Track when last sync occurred (slave system time)

    // Network latency measurement
    private val latencyMeasurements = mutableListOf<Long>()
    private var averageLatency = 3L  // Default 3ms latency
    private val MAX_LATENCY_SAMPLES = 10

    /**
     * Start UDP multicast client
     */
    fun start(): Boolean {
        // A second start keeps the current socket and still reports success.
        if (isRunning) {
            Log.w(TAG, "UDP multicast client already running")
            return true
        }

        return try {
            // Create multicast address
            multicastAddress = InetAddress.getByName(multicastGroup)

            // Create multicast socket
            multicastSocket = MulticastSocket(port).apply {
                timeToLive = 1  // Keep within local network
            }

            // Join multicast group
            multicastSocket?.joinGroup(multicastAddress)

            // Set before startReceiving, otherwise the receive loop would exit at once.
            isRunning = true
            startReceiving()

            onConnectionStatusChanged?.invoke(true)
            Log.d(TAG, "UDP multicast client started, listening on $multicastGroup:$port")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start UDP multicast client", e)
            multicastSocket?.close()
            isRunning = false
            onConnectionStatusChanged?.invoke(false)
            false
        }
    }

    /**
     * Stop UDP multicast client
     */
    fun stop() {
        // Calling stop when not running does nothing and fires no callback.
        if (!isRunning) return

        try {
            receiveJob?.cancel()
            receiveJob = null

            // Leave multicast group and close socket; closing also leaves the group, so a failed
            // leave (e.g. the interface went down) does not keep the socket open
            runCatching { multicastSocket?.leaveGroup(multicastAddress) }
            multicastSocket?.close()
            multicastSocket = null
            multicastAddress = null

            isRunning = false
            isSynced = false
            lastSyncTimestamp = 0L
            timeOffset = 0L

            onConnectionStatusChanged?.invoke(false)
            Log.d(TAG, "UDP multicast client stopped")
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping UDP multicast client", e)
        }
    }

    /**
     * Start receiving multicast messages
     */
    private fun startReceiving() {
        receiveJob?.cancel()
        receiveJob = scope.launch {
            val buffer = ByteArray(BUFFER_SIZE)

            // Checking isRunning as well lets stop() end the loop even if cancellation is not
            // observed while receive blocks.
            while (isActive && isRunning) {
                try {
                    // A fresh packet per pass resets its length to the full buffer. Datagrams over
                    // BUFFER_SIZE bytes are cut off, then fail JSON parsing and are dropped in
                    // handleMessage.
                    val packet = DatagramPacket(buffer, BUFFER_SIZE)
                    multicastSocket?.receive(packet)

                    val message = String(packet.data, 0, packet.length, Charsets.UTF_8)
                    handleMessage(message)
                } catch (e: Exception) {
                    // Closing the socket in stop() makes a blocked receive throw; this check keeps
                    // that expected exception out of the error log.
                    if (isActive && isRunning) {
                        Log.e(TAG, "Error receiving UDP multicast message", e)
                    }
                }
            }
        }
    }

    /**
     * Handle received messages
     */
    private fun handleMessage(message: String) {
        // A parse error or a missing required field drops only this message; the loop keeps
        // running.
        try {
            val json = JSONObject(message)
            val msgZoneId = json.optString("zone_id", "")

            // Check if message is for this zone
            if (msgZoneId != zoneId) {
                return
            }

            val type = json.optString("type")

            when (type) {
                "time_sync" -> {
                    // Required field; without it the message is dropped. A missing master_nano
                    // becomes 0.
                    val masterTime = json.getLong("master_time")
                    val masterNano = json.optLong("master_nano", 0L)
                    // Always calculate offset, even if not initially synced
                    calculateTimeOffset(masterTime, System.currentTimeMillis(), masterNano, System.nanoTime())
                }
                "playable_start" -> {
                    val playableId = json.getString("playable_id")
                    // -1 is passed to the callback when no index is sent.
                    val playableIndex = json.optInt("playable_index", -1)
                    val startTime = json.getLong("start_time")
                    val sequence = json.optInt("sequence", -1)

                    // Log sequence number for debugging if available
                    if (sequence >= 0) {
                        Log.d(TAG, "Received playable start message (sequence $sequence/${sequence + 3}): playableId=$playableId, index=$playableIndex, startTime=$startTime")
                    } else {
                        Log.d(TAG, "Received playable start message: playableId=$playableId, index=$playableIndex, startTime=$startTime")
                    }

                    onPlayableStartReceived(playableId, playableIndex, startTime)
                }
                "next_playable_start" -> {
                    val startTime = json.getLong("start_time")
                    val sequence = json.optInt("sequence", -1)

                    if (sequence >= 0) {
                        Log.d(TAG, "Received next playable start message (sequence $sequence): startTime=$startTime")
                    } else {
                        Log.d(TAG, "Received next playable start message: startTime=$startTime")
                    }

                    onNextPlayableStartReceived(startTime)
                }
                else -> {
                    Log.d(TAG, "Unknown message type: $type")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error handling UDP message", e)
        }
    }

    /**
     * Calculate time offset with master
     * offset = masterTime + latency - slaveTime
     */
    private fun calculateTimeOffset(masterTime: Long, slaveTime: Long, masterNano: Long, slaveNano: Long) {
        // master_nano counts from the master's own boot, so its difference to this device's
        // nanoTime is no latency. The current median is reused and also stored as a sample, so it
        // pulls the median toward itself.
        val latencyMs = averageLatency

        // Store the latency measurement
        latencyMeasurements.add(latencyMs)
        // Only the newest MAX_LATENCY_SAMPLES values are kept; the oldest is dropped first.
        if (latencyMeasurements.size > MAX_LATENCY_SAMPLES) {
            latencyMeasurements.removeAt(0)
        }

        // Calculate median latency for stability
        averageLatency = if (latencyMeasurements.isNotEmpty()) {
            // Median of up to ten samples; with an even count this takes the upper middle, e.g.
            // [2, 3, 5, 9] gives index 2, so 5.
            latencyMeasurements.sorted()[latencyMeasurements.size / 2]
        } else {
            3L  // Default 3ms
        }

        // Calculate offset: master_time - (slave_receive_time - one_way_latency)
        timeOffset = masterTime + averageLatency - slaveTime

        // Nano offset: the synchronized time at receipt in nanoseconds, carried on by this device's
        // nanoTime. master_nano counts from the master's own boot and cannot be compared with it.
        nanoOffset = (slaveTime + timeOffset) * 1_000_000 - slaveNano

        // Stored on the local clock so getSyncAge subtracts like from like.
        lastSyncTimestamp = slaveTime  // Slave's system time when last sync was processed
        isSynced = true

        Log.d(TAG, "UDP time sync - Master: $masterTime, Slave: $slaveTime, Network Latency: ${averageLatency}ms (estimated), " +
               "Offset: ${timeOffset}ms, NanoOffset: ${nanoOffset/1_000_000.0}ms (stored for broadcast calculations)")

        // The second argument equals masterTime plus averageLatency, i.e. the estimated master
        // time at receipt.
        onTimeSynced(masterTime, slaveTime + timeOffset)
    }

    /**
     * Get current synchronized time
     */
    fun getSynchronizedTime(): Long {
        // Before the first sync the offset is 0, so this returns local time.
        return System.currentTimeMillis() + timeOffset
    }

    /**
     * Get current synchronized time in nanoseconds
     */
    fun getSynchronizedTimeNano(): Long {
        return System.nanoTime() + nanoOffset
    }

    /**
     * Check if time is synchronized
     */
    fun isTimeSynced(): Boolean = isSynced

    /**
     * Get time since last sync (in millis)
     */
    fun getSyncAge(): Long {
        // Long.MAX_VALUE when never synced or after stop(), so any age limit treats it as stale.
        return if (isSynced && lastSyncTimestamp > 0) {
            System.currentTimeMillis() - lastSyncTimestamp
        } else {
            Long.MAX_VALUE
        }
    }

    /**
     * Check if connected to multicast group
     */
    fun isConnected(): Boolean {
        return isRunning
    }

    /**
     * Get time offset in milliseconds
     */
    fun getTimeOffset(): Long {
        return timeOffset
    }

    /**
     * Get last sync timestamp (raw slave time)
     */
    fun getLastSyncTimestamp(): Long {
        return lastSyncTimestamp
    }
}
