package me.selvenia.nsignage.manager.sync

import android.content.Context
import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import me.selvenia.nsignage.manager.device.DevicePairingManager

/**
 * 구역 동기화 매니저 (Singleton)
 * 
 * 역할:
 * - 기기 그룹 관리 및 역할 결정
 * - NTP 방식 시간 동기화 브로드캐스트 (Master)
 * - 동기화된 시간 제공 서비스 (Slave)
 * - VideoWall 구역 감지
 * - UDP Multicast (Raw UDP)를 사용한 시간 동기화
 * 
 * 동기화 원리 (NTP 방식):
 * 1. Master가 주기적으로 시간 메시지 브로드캐스트 (UDP multicast)
 * 2. Slave들이 Master 시간 수신 후 시간 차이 계산
 * 3. Slave는 로컬 시간에 이 차이를 더해 동기화된 시간 제공
 */
class ZoneSyncManager private constructor(private val context: Context) {
    companion object {
        private const val TAG = "ZoneSyncManager"
        private const val UDP_MULTICAST_GROUP = "239.255.255.250"
        private const val UDP_MULTICAST_PORT = 8889

        @Volatile private var sharedInstance: ZoneSyncManager? = null

        /**
         * Singleton 인스턴스 가져오기
         */
        fun getInstance(context: Context): ZoneSyncManager {
            // Double-checked locking. The first read skips the lock once an instance exists, and
            // @Volatile makes that read see a fully built instance. Keeping the application
            // context means the singleton never holds an Activity.
            return sharedInstance ?: synchronized(this) {
                sharedInstance ?: ZoneSyncManager(context.applicationContext).also {
                    sharedInstance = it
                }
            }
        }

        /**
         * Singleton 인스턴스 정리
         */
        fun cleanup() {
            // stop() runs before the reference is cleared, so the next getInstance builds a fresh
            // manager with no transport left open.
            sharedInstance?.stop()
            sharedInstance = null
        }
    }

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the retry loop or the
     * broadcast loop. The IO dispatcher is used because these coroutines wait on network state and
     * sockets.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // UDP Multicast Server/Client (Raw UDP) - 모든 기기가 Multicast 그룹에 참여
    private var udpMulticastServer: UdpMulticastServer? = null
    private var udpMulticastClient: UdpMulticastClient? = null

    // 동기화 상태 관리
    private var isMaster = false
    private var syncOffset: Long = 0 // 시간 차이 (Master - Slave localtime)
    private var lastSyncTime: Long = 0
    private var isStarted = false
    private var isVideoWallZone = false
    private var startJob: Job? = null // 네트워크 준비를 기다리는 시작 코루틴

    // UDP Sync 연결 상태 콜백
    var onConnectionStatusChanged: ((Boolean) -> Unit)? = null

    // UDP Sync 콜백 (Slave 전용)
    var onTimeSynced: ((Long, Long) -> Unit)? = null
    var onPlayableStartReceived: ((String, Int, Long) -> Unit)? = null // playableId, playableIndex, startAt
    var onNextPlayableStartReceived: ((Long) -> Unit)? = null // startAt

    /**
     * 동기화 서비스 시작
     * - 기기 역할 결정 (Master/Slave)
     * - Master인 경우: UDP Multicast 서버 시작
     * - Slave인 경우: UDP Multicast 클라이언트 시작
     * - 네트워크/그룹 정보 준비 대기 (최대 20회 시도, 3초 간격)
     */
    fun start() {
        // isStarted becomes true only inside the launched coroutine, once the readiness check
        // passes. A start still waiting for that point is the active startJob.
        if (isStarted || startJob?.isActive == true) {
            Log.w(TAG, "ZoneSyncManager already started")
            return
        }

        startJob = scope.launch {
            attemptStartWithRetry()
        }
    }

    /**
     * 기기 그룹에서 현재 기기의 역할 결정
     * @return true면 Master (그룹의 첫 번째 기기 또는 단일 기기), false면 Slave
     */
    private suspend fun determineRole(): Boolean {
        // Any missing input makes this device a Slave. Only an IP equal to the first group entry,
        // or a single-entry group, makes it Master.
        val deviceIp = DevicePairingManager.getInstance(context).getDeviceIpAddress()
        if (deviceIp.isNullOrEmpty()) {
            Log.w(TAG, "Device IP is null or empty - network might not be ready yet. Defaulting to SLAVE for safety.")
            return false // Slave로 처리
        }

        val deviceGroup = DevicePairingManager.getInstance(context).getDeviceGroup()
        if (deviceGroup.isNullOrEmpty()) {
            Log.w(TAG, "Device group is null or empty - cannot determine role. Defaulting to SLAVE for safety.")
            return false // Slave로 처리
        }

        // 그룹이 1개인 경우 (단일 기기) - Master 역할
        if (deviceGroup.size == 1) {
            Log.d(TAG, "Only one device in group - defaulting to MASTER (IP: $deviceIp)")
            return true // Master
        }

        // 현재 기기가 Master인지 확인 (첫 번째 기기가 Master)
        val masterIp = deviceGroup.firstOrNull()?.ip_address
        if (masterIp.isNullOrEmpty()) {
            Log.w(TAG, "Master IP is null or empty in device group. Defaulting to SLAVE for safety.")
            return false // Slave로 처리
        }

        return when {
            deviceIp == masterIp -> {
                // 내 IP가 마스터 IP와 정확히 일치하는 경우
                Log.d(TAG, "Device is MASTER (IP: $deviceIp) - first device in group")
                true // Master
            }
            // Group membership only changes the log message. Both this branch and the else branch
            // return Slave.
            deviceGroup.any { it.ip_address == deviceIp } -> {
                // 그룹에 내 IP가 있지만 첫 번째가 아닌 경우 - Slave
                Log.d(TAG, "Device is SLAVE (IP: $deviceIp) - found in device group")
                false // Slave
            }
            else -> {
                // 그룹에 없는 경우 (예외) - Slave로 처리
                Log.w(TAG, "Device IP ($deviceIp) not found in device group. Defaulting to SLAVE")
                false // Slave로 처리 (안전)
            }
        }
    }

    private suspend fun attemptStartWithRetry() {
        // There are 20 attempts with a 3 s pause between them. No pause follows the last attempt,
        // so the longest wait is 19 × 3 s = 57 s.
        val maxAttempts = 20 // 1분 동안 재시도
        val retryInterval = 3000L // 3초마다 재시도

        // 네트워크 및 그룹 정보 준비 대기
        for (attempt in 1..maxAttempts) {
            if (isNetworkReadyForSync()) {
                // 설정 읽기
                isVideoWallZone = DevicePairingManager.getInstance(context).getIsVideoWallZone()

                // 역할 결정
                isMaster = determineRole()

                Log.d(TAG, "Zone sync role decided: isMaster=$isMaster, isVideoWallZone=$isVideoWallZone")

                // This is set before the transport starts. startAsMaster and startAsSlave set it
                // back to false when the server fails to start or the zone ID is missing.
                isStarted = true

                // 역할에 따라 시작
                if (isMaster) {
                    startAsMaster() // Master: UDP multicast 서버만 시작 (클라이언트는 실행하지 않음)
                } else {
                    startAsSlave() // Slave: UDP multicast 클라이언트만 시작 (서버는 실행하지 않음)
                }

                Log.d(TAG, "Zone synchronization started after $attempt attempts")
                return
            }
            if (attempt < maxAttempts) {
                Log.d(TAG, "Network not ready for sync, retrying... (attempt $attempt/$maxAttempts)")
                delay(retryInterval)
            }
        }

        // 오프라인 상태: 캐시된 그룹 정보로 다시 시도
        val cachedGroup = DevicePairingManager.getInstance(context).getDeviceGroup()
        if (cachedGroup.isNullOrEmpty()) {
            Log.e(TAG, "Zone synchronization not started - no network and no cache")
            return
        }

        // 캐시된 데이터로 시작 시도
        Log.w(TAG, "Starting sync with cached data (offline mode)")
        isVideoWallZone = DevicePairingManager.getInstance(context).getIsVideoWallZone()
        isMaster = determineRole()

        Log.d(TAG, "Zone sync role decided (offline): isMaster=$isMaster, isVideoWallZone=$isVideoWallZone")
        isStarted = true

        // 역할에 따라 시작
        if (isMaster) {
            startAsMaster()
        } else {
            startAsSlave()
        }
    }

    /**
     * 네트워크 및 그룹 정보 준비 상태 확인
     */
    private suspend fun isNetworkReadyForSync(): Boolean {
        // 1. 기기 IP 주소 확인
        val deviceIp = DevicePairingManager.getInstance(context).getDeviceIpAddress()
        if (deviceIp.isNullOrEmpty()) {
            return false
        }

        // 2. 기기 그룹 정보 확인
        val deviceGroup = DevicePairingManager.getInstance(context).getDeviceGroup()
        if (deviceGroup.isNullOrEmpty()) {
            return false
        }

        return true
    }

    /**
     * Master 역할로 시작 (UDP Multicast 서버)
     */
    private suspend fun startAsMaster() {
        Log.d(TAG, "Starting as MASTER device (using UDP Multicast)")

        // UDP Multicast 서버 시작
        udpMulticastServer = UdpMulticastServer(
            multicastGroup = UDP_MULTICAST_GROUP,
            port = UDP_MULTICAST_PORT,
            onTimeSyncRequest = { System.currentTimeMillis() }
        )

        // A null server or a false result both count as failure.
        if (udpMulticastServer?.start() == true) {
            Log.d(TAG, "Master UDP multicast server started successfully on $UDP_MULTICAST_GROUP:$UDP_MULTICAST_PORT")
            startPeriodicTimeSync()
        } else {
            Log.e(TAG, "Failed to start Master UDP multicast server")
            isStarted = false
        }
    }

    /**
     * Slave 역할로 시작 (UDP Multicast 클라이언트)
     */
    private suspend fun startAsSlave() {
        // Slave가 자신의 IP와 마스터 IP가 같은지 한 번 더 확인 (안전 장치)
        val deviceIp = DevicePairingManager.getInstance(context).getDeviceIpAddress()
        val deviceGroup = DevicePairingManager.getInstance(context).getDeviceGroup()
        val groupMasterIp = deviceGroup?.firstOrNull()?.ip_address

        // The IP is checked again here so a device whose IP matches the group's first entry never
        // runs a client against its own broadcasts.
        if (!groupMasterIp.isNullOrEmpty() && deviceIp == groupMasterIp) {
            Log.e(TAG, "ERROR: Device IP ($deviceIp) matches master IP but trying to start as SLAVE! This should not happen. Re-determining role...")
            // 역할을 다시 결정
            isStarted = false
            // If this still yields Slave, the method returns without starting a client.
            isMaster = determineRole()
            isStarted = true

            if (isMaster) {
                startAsMaster()
            } else {
                Log.e(TAG, "Still determined as SLAVE after re-check. Aborting slave start to prevent self-connection.")
            }
            return
        }

        Log.d(TAG, "Starting as SLAVE device, listening for UDP multicast on $UDP_MULTICAST_GROUP:$UDP_MULTICAST_PORT")

        // UDP Multicast 클라이언트 시작
        val zoneId = DevicePairingManager.getInstance(context).getZoneId()
        // The client needs a zone ID. Clearing isStarted lets a later start() try again.
        if (zoneId.isNullOrEmpty()) {
            Log.e(TAG, "Zone ID is null or empty - cannot start slave client")
            isStarted = false
            return
        }
        udpMulticastClient = UdpMulticastClient(
            multicastGroup = UDP_MULTICAST_GROUP,
            port = UDP_MULTICAST_PORT,
            zoneId = zoneId,
            onTimeSynced = { masterTime, receivedAt ->
                syncOffset = masterTime - System.currentTimeMillis()
                lastSyncTime = System.currentTimeMillis()
                Log.d(TAG, "Time synced - Master: $masterTime, Slave: $receivedAt, Offset: ${syncOffset}ms")
                onTimeSynced?.invoke(masterTime, receivedAt)
            },
            onPlayableStartReceived = { playableId, playableIndex, startAt ->
                Log.d(TAG, "Received playable start: $playableId (index: $playableIndex) at $startAt")
                onPlayableStartReceived?.invoke(playableId, playableIndex, startAt)
            },
            onNextPlayableStartReceived = { startAt ->
                Log.d(TAG, "Received next playable start at $startAt")
                onNextPlayableStartReceived?.invoke(startAt)
            },
            onConnectionStatusChanged = { isConnected ->
                Log.d(TAG, "Connection status changed: ${if (isConnected) "CONNECTED" else "DISCONNECTED"}")
                onConnectionStatusChanged?.invoke(isConnected)
            }
        )
        // A client that fails to start clears isStarted, as the master's server does, so a later
        // start() can try again.
        if (udpMulticastClient?.start() != true) {
            Log.e(TAG, "Failed to start Slave UDP multicast client")
            isStarted = false
        }
    }

    /**
     * 주기적 시간 동기화 시작 (Master 전용)
     * - 1초마다 UDP multicast로 전체 클라이언트에 시간 브로드캐스트
     */
    private suspend fun startPeriodicTimeSync() {
        if (!isMaster) return

        val zoneId = DevicePairingManager.getInstance(context).getZoneId()
        if (zoneId.isNullOrEmpty()) {
            Log.e(TAG, "Zone ID is null or empty - cannot broadcast time sync")
            return
        }

        scope.launch {
            val intervalMs = 1000L // 1초마다 브로드캐스트
            // The loop ends once stop() clears isStarted or isMaster. Because the delay runs
            // first, the first broadcast goes out about 1 s after launch.
            while (isActive && isStarted && isMaster) {
                delay(intervalMs)

                // UDP multicast로 모든 클라이언트에 시간 브로드캐스트
                udpMulticastServer?.broadcastTimeSync(zoneId)
                Log.d(TAG, "UDP broadcasted time sync to multicast group (every ${intervalMs}ms)")
            }
        }
    }

    /**
     * Playable Start 브로드캐스트 (Master 전용)
     * - UDP multicast로 전체 클라이언트에 동시 전송
     */
    suspend fun broadcastPlayableStart(playableId: String, playableIndex: Int, startTime: Long) {
        // Only the Master sends. On a Slave this call only logs.
        if (!isMaster) {
            Log.w(TAG, "Cannot broadcast playable start - not master device")
            return
        }

        val zoneId = DevicePairingManager.getInstance(context).getZoneId()
        if (zoneId.isNullOrEmpty()) {
            Log.e(TAG, "Zone ID is null or empty - cannot broadcast playable start")
            return
        }

        // UDP multicast로 하나의 패킷으로 모든 클라이언트에 전송
        udpMulticastServer?.broadcastPlayableStart(zoneId, playableId, playableIndex, startTime)
        Log.d(TAG, "Broadcasted playable start: $playableId (index: $playableIndex) at $startTime")
    }

    /**
     * 다음 Playable 시작 시간 브로드캐스트 (Master 전용)
     * - UDP multicast로 전체 클라이언트에 동시 전송
     */
    suspend fun broadcastNextPlayableStart(startTime: Long) {
        if (!isMaster) {
            Log.w(TAG, "Cannot broadcast next playable start - not master device")
            return
        }

        val zoneId = DevicePairingManager.getInstance(context).getZoneId()
        if (zoneId.isNullOrEmpty()) {
            Log.e(TAG, "Zone ID is null or empty - cannot broadcast next playable start")
            return
        }

        // UDP multicast로 하나의 패킷으로 모든 클라이언트에 전송
        udpMulticastServer?.broadcastNextPlayableStart(zoneId, startTime)
        Log.d(TAG, "Broadcasted next playable start at $startTime")
    }

    /**
     * 동기화된 시간 가져오기
     * @return 동기화된 시간 (ms)
     */
    fun getSynchronizedTime(): Long {
        return when {
            // isMaster is checked first, so a Master never reads a client offset.
            isMaster -> System.currentTimeMillis() // Master는 로컬 시간 사용
            udpMulticastClient != null -> udpMulticastClient!!.getSynchronizedTime() // Slave는 동기화된 시간
            else -> System.currentTimeMillis() // 폴백
        }
    }

    /**
     * 현재 동기화 오프셋 가져오기 (디버깅/모니터링용)
     * @return 시간 차이 (Master - Slave), Master는 0
     */
    fun getTimeOffset(): Long {
        return if (isMaster) {
            0L // Master는 오프셋 0
        } else {
            udpMulticastClient?.getTimeOffset() ?: 0L
        }
    }

    /**
     * 동기화 상태 확인
     * @return 동기화 완료 여부 (Slave는 UDP 패킷 수신 시 true, Master는 항상 true)
     */
    fun isTimeSynced(): Boolean {
        return if (isMaster) {
            true // Master는 항상 동기화됨
        } else {
            udpMulticastClient?.isTimeSynced() ?: false
        }
    }

    /**
     * 마지막 동기화 시간 확인 (ms)
     * @return 마지막 동기화 후 경과 시간 (ms), Master는 0
     */
    fun getSyncAge(): Long {
        return if (isMaster) {
            0L
        } else {
            // Long.MAX_VALUE means no client exists yet. Any age threshold check then treats the
            // sync as stale.
            udpMulticastClient?.getSyncAge() ?: Long.MAX_VALUE
        }
    }


    /**
     * 역할 확인
     * @return true if Master, false if Slave
     */
    fun isMaster(): Boolean = isMaster

    /**
     * 비디오월 구역 여부 확인
     * @return true if Video Wall Zone
     */
    fun isVideoWallZone(): Boolean = isVideoWallZone

    /**
     * 동기화 서비스 실행 중 여부 확인
     */
    fun isSynchronizationActive(): Boolean {
        // Both the started flag and the role's transport must report up. Either one alone is not
        // enough.
        return isStarted && (
            (isMaster && udpMulticastServer?.isServerRunning() == true) ||
            (!isMaster && udpMulticastClient?.isConnected() == true)
        )
    }

    /**
     * 연결된 클라이언트 수 가져오기 (UDP multicast는 연결 개념이 없음)
     * @return Master인 경우 -1 (무한대), Slave인 경우 0
     */
    fun getConnectedClientCount(): Int {
        return if (isMaster) {
            -1 // UDP multicast는 무한 수신자 가능
        } else {
            0 // Slave는 자신이 클라이언트
        }
    }

    /**
     * 동기화 서비스 중지
     */
    fun stop() {
        // A start still waiting for readiness is cancelled. Nothing else is torn down unless start
        // fully ran.
        startJob?.cancel()
        if (!isStarted) return

        Log.d(TAG, "Stopping ZoneSyncManager")

        // The transport to stop is chosen by isMaster, so this must run before isMaster is reset
        // below.
        if (isMaster) {
            udpMulticastServer?.stop()
            udpMulticastServer = null
        } else {
            udpMulticastClient?.stop()
            udpMulticastClient = null
        }

        isStarted = false
        isMaster = false
        syncOffset = 0L
        lastSyncTime = 0L
        isVideoWallZone = false
    }

    /**
     * 동기화 서비스 재시작 (역할 재결정)
     */
    fun restart() {
        Log.d(TAG, "Restarting ZoneSyncManager to refresh role determination")
        // stop() finishes synchronously, but start() only launches a coroutine. The new role is
        // decided later, after the readiness checks.
        stop()
        start()
    }

    /**
     * 마스터 IP 수동 설정 (미구현)
     * @param ip 마스터 IP 주소
     */
    fun setMasterIp(ip: String) {
        // This method only logs. The master is always taken from the device group.
        if (isStarted) {
            Log.w(TAG, "Cannot change master IP while synchronization is active")
            return
        }
        Log.d(TAG, "Master IP set to: $ip (not yet implemented)")
    }
}
