package me.selvenia.nsignage.manager.sync

import android.util.Log
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.MulticastSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * UDP Multicast Server for Time Synchronization
 * 
 * Sends time sync and playable segment start commands via UDP multicast.
 * Clients can receive these messages and synchronize their playback timing.
 */
class UdpMulticastServer(
    private val multicastGroup: String = "239.255.255.250", // Default multicast address
    private val port: Int = 8889,
    private val onTimeSyncRequest: () -> Long // Callback to get current sync time
) {
    companion object {
        private const val TAG = "UdpMulticastServer"
    }

    private var multicastSocket: MulticastSocket? = null
    private var multicastAddress: InetAddress? = null
    private var isRunning = false
    /**
     * SupervisorJob keeps one failed broadcast from cancelling the scope's other broadcasts.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Start the UDP multicast server
     */
    fun start(): Boolean {
        // A second start() does nothing and still reports success.
        if (isRunning) {
            Log.w(TAG, "UDP multicast server already running")
            return true
        }

        return try {
            multicastAddress = InetAddress.getByName(multicastGroup)
            multicastSocket = MulticastSocket(port).apply {
                // Set options for multicast
                timeToLive = 1 // Only send to local network
            }
            
            // Join the multicast group
            multicastSocket?.joinGroup(multicastAddress)
            
            isRunning = true
            Log.d(TAG, "UDP multicast server started on $multicastGroup:$port")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start UDP multicast server", e)
            multicastSocket?.close()
            isRunning = false
            false
        }
    }

    /**
     * Stop the UDP multicast server
     */
    fun stop() {
        if (!isRunning) return

        try {
            // The group is left before the socket is closed, because leaving needs an open socket.
            // Closing also leaves the group, so a failed leave does not keep the socket open.
            runCatching { multicastSocket?.leaveGroup(multicastAddress) }
            multicastSocket?.close()
            multicastSocket = null
            multicastAddress = null
            isRunning = false
            Log.d(TAG, "UDP multicast server stopped")
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping UDP multicast server", e)
        }
    }

    /**
     * Broadcast a single time sync message
     */
    fun broadcastTimeSync(zoneId: String) {
        if (!isRunning || multicastSocket == null) return

        // The blocking send runs on the IO dispatcher, and the caller returns without waiting.
        scope.launch {
            sendTimeSyncOnce(zoneId)
        }
    }

    private fun sendTimeSyncOnce(zoneId: String) {
        // This check is repeated because the launched coroutine can run after stop(). The method
        // is also called directly from the repeat loops.
        if (!isRunning || multicastSocket == null) return

        try {
            // Get sync time at the moment of broadcast
            val masterTime = onTimeSyncRequest() // This should return the sync time
            // nanoTime is monotonic and is only comparable with other nanoTime readings from this
            // device. It is read right after masterTime so that the two values describe nearly the
            // same instant.
            val masterNano = System.nanoTime() // Current time in nanoseconds
            
            // Create time sync message with timing information
            val timeSyncMessage = JSONObject().apply {
                put("type", "time_sync")
                put("zone_id", zoneId)
                put("master_time", masterTime) // Sync time at broadcast moment
                put("master_nano", masterNano) // Current nanoTime
                put("timestamp", System.currentTimeMillis()) // Current UTC timestamp (for reference)
            }

            sendMessage(timeSyncMessage.toString())
        } catch (e: Exception) {
            Log.e(TAG, "Error broadcasting time sync", e)
        }
    }

    /**
     * Send playable segment start command to all slaves
     * Also sends time sync message right before for better synchronization accuracy
     * Sends three times, 200ms apart
     */
    fun broadcastPlayableStart(
        zoneId: String,
        playableId: String,
        playableIndex: Int,
        startTime: Long
    ) {
        if (!isRunning || multicastSocket == null) return

        scope.launch {
            try {
                val timestamp = System.currentTimeMillis()
                val repeatCount = 3 // Send three times
                val repeatDelayMs = 200L // 200ms apart
                
                // With 3 sends and 200 ms between them, the third copy goes out about 400 ms after
                // the first, plus the time spent sending.
                for (i in 0 until repeatCount) {
                    // Each repeat records a new nanoTime, so each copy carries the moment it was
                    // actually sent rather than the first copy's moment.
                    val masterNano = System.nanoTime() // High precision timestamp
                    
                    // The message is built before the paired time_sync is sent, so start_nano is
                    // slightly earlier than that time_sync's master_nano.
                    val playableStartMessage = JSONObject().apply {
                        put("type", "playable_start")
                        put("zone_id", zoneId)
                        put("playable_id", playableId)
                        put("playable_index", playableIndex)
                        put("start_time", startTime)
                        put("start_nano", masterNano) // nanoTime for high precision
                        // This timestamp is taken once, before the loop, while start_nano and
                        // sequence change on every send. All three copies therefore share a
                        // timestamp and differ only by sequence 0, 1 and 2, so they can be
                        // recognized as the same command.
                        put("timestamp", timestamp) // Same timestamp for all sends
                        put("sequence", i) // Sequence number
                    }

                    // Send time sync message right before playable_start
                    // This ensures slaves have the latest sync data with minimal delay
                    sendTimeSyncOnce(zoneId)
                    
                    // Then send playable_start immediately after
                    sendMessage(playableStartMessage.toString())
                    Log.d(TAG, "UDP broadcasted playable start (${i + 1}/$repeatCount): $playableId (index: $playableIndex) at $startTime")
                    
                    // Wait before next send (except for the last one)
                    if (i < repeatCount - 1) {
                        // No delay follows the last send, so the coroutine ends right after the
                        // third copy.
                        delay(repeatDelayMs)
                    }
                }
                
                Log.d(TAG, "Completed redundant broadcast of playable start: $playableId (index: $playableIndex) - sent $repeatCount times")
            } catch (e: Exception) {
                Log.e(TAG, "Error broadcasting playable start", e)
            }
        }
    }

    /**
     * Broadcast next playable start time
     * Sends three times, 200ms apart
     */
    fun broadcastNextPlayableStart(
        zoneId: String,
        startTime: Long
    ) {
        if (!isRunning || multicastSocket == null) return

        scope.launch {
            try {
                val timestamp = System.currentTimeMillis()
                val repeatCount = 3 // Send three times
                val repeatDelayMs = 200L // 200ms apart
                
                // This uses the same 3-send, 200 ms scheme as broadcastPlayableStart, with each
                // copy preceded by its own time_sync.
                for (i in 0 until repeatCount) {
                    val masterNano = System.nanoTime() // High precision timestamp
                    
                    val nextPlayableStartMessage = JSONObject().apply {
                        put("type", "next_playable_start")
                        put("zone_id", zoneId)
                        put("start_time", startTime)
                        put("start_nano", masterNano) // nanoTime for high precision
                        put("timestamp", timestamp) // Same timestamp for all sends
                        put("sequence", i) // Sequence number
                    }

                    // Send time sync message right before next_playable_start
                    // This ensures slaves have the latest sync data with minimal delay
                    sendTimeSyncOnce(zoneId)
                    
                    // Then send next_playable_start immediately after
                    sendMessage(nextPlayableStartMessage.toString())
                    Log.d(TAG, "UDP broadcasted next playable start (${i + 1}/$repeatCount) at $startTime")
                    
                    // Wait before next send (except for the last one)
                    if (i < repeatCount - 1) {
                        delay(repeatDelayMs)
                    }
                }
                
                Log.d(TAG, "Completed redundant broadcast of next playable start - startTime=$startTime")
            } catch (e: Exception) {
                Log.e(TAG, "Error broadcasting next playable start", e)
            }
        }
    }

    /**
     * Send UDP multicast message
     */
    private fun sendMessage(message: String) {
        // Send errors are caught here, so one failed datagram does not stop the remaining repeats
        // or the paired time_sync.
        try {
            // The packet length is the UTF-8 byte count, which is larger than the character count
            // for non-ASCII zone or playable ids.
            val buffer = message.toByteArray(Charsets.UTF_8)
            val packet = DatagramPacket(
                buffer,
                buffer.size,
                multicastAddress,
                port
            )
            multicastSocket?.send(packet)
            // Only the first 50 characters are logged.
            Log.d(TAG, "Sent UDP multicast message: ${message.take(50)}...")
        } catch (e: Exception) {
            Log.e(TAG, "Error sending UDP multicast message", e)
        }
    }

    /**
     * Check if server is running
     */
    fun isServerRunning(): Boolean = isRunning
}
