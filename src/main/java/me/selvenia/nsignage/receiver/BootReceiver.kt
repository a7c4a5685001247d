package me.selvenia.nsignage.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import me.selvenia.nsignage.NSignageApplication
import me.selvenia.nsignage.manager.logging.DeviceLoggingManager
import me.selvenia.nsignage.view.InitialLoadingActivity

/**
 * 부팅 완료를 감지하여 NSignage 앱을 시작하는 BroadcastReceiver.
 *
 * BOOT_COMPLETED / MY_PACKAGE_REPLACED 브로드캐스트를 수신해
 * [InitialLoadingActivity]를 띄운다. 이미 로딩 화면이 동작 중이면 실행을 건너뛴다.
 * 수신 이벤트와 앱 시작 성공/실패를 [DeviceLoggingManager]로 로그 남긴다.
 */
class BootReceiver : BroadcastReceiver() {

    // 액티비티 시작은 메인 스레드 Handler를 통해 예약 실행한다.
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored.
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                Log.i(TAG, "action=${intent.action}; scheduling NSignage UI")

                // 부팅/패키지 갱신 이벤트 로깅
                CoroutineScope(Dispatchers.IO).launch {
                    DeviceLoggingManager.getInstance(context).logEvent(
                        serialNumber = getSerialNumber(context),
                        eventType = "DEVICE_BOOT_RECEIVER",
                        eventCategory = "SYSTEM",
                        eventDescription = "Boot receiver triggered - Action: ${intent.action}",
                        severityLevel = "INFO"
                    )
                }

                // The log coroutine and the UI start run independently, so the launch never waits
                // for the log write.
                scheduleStartOnMain(context)
            }
        }
    }

    /**
     * applicationContext 포워딩을 위해 메인 스레드 Handler에 위임 예약하는 메서드.
     * 실제 작업은 현재 수신 컨텍스트를 직접 쓰지 않고 application context를 넘겨 처리한다.
     */
    private fun scheduleStartOnMain(context: Context) {
        // The posted work runs after onReceive returns, so it keeps the application context
        // instead of the receiver's context.
        val appContext = context.applicationContext
        mainHandler.post { startNSignageApp(appContext) }
    }

    /**
     * NSignage 앱의 초기 로딩 화면을 시작합니다.
     * 로딩 화면이 이미 활성화되어 있으면 다시 시작하지 않습니다.
     */
    private fun startNSignageApp(context: Context) {
        try {
            // Both broadcasts can trigger this path. The check keeps a running loading screen from
            // being torn down and restarted.
            if (hasActiveLoadingActivity()) {
                Log.i(TAG, "InitialLoadingActivity already active, skipping restart")
                return
            }
            val bootIntent = Intent(context, InitialLoadingActivity::class.java).apply {
                // The context here is the application context, which is not an Activity, so
                // NEW_TASK is required for startActivity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                // Together with NEW_TASK, this clears any existing task of the activity, so the
                // loading screen starts as the only activity in its task.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
            context.startActivity(bootIntent)

            // 성공 로그
            CoroutineScope(Dispatchers.IO).launch {
                // Success only means startActivity returned without throwing.
                DeviceLoggingManager.getInstance(context).logEvent(
                    serialNumber = getSerialNumber(context),
                    eventType = "APP_START_SUCCESS",
                    eventCategory = "SYSTEM",
                    eventDescription = "NSignage app started successfully from boot receiver",
                    severityLevel = "INFO"
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error starting NSignage app", e)

            // 실패 로그
            CoroutineScope(Dispatchers.IO).launch {
                DeviceLoggingManager.getInstance(context).logEvent(
                    serialNumber = getSerialNumber(context),
                    eventType = "APP_START_FAILED",
                    eventCategory = "SYSTEM",
                    eventDescription = "Failed to start NSignage app from boot receiver - Error: ${e.message}",
                    severityLevel = "ERROR"
                )
            }
        }
    }

    /**
     * NSignageApplication 싱글톤에서 로딩 화면 활성 여부를 확인합니다.
     * 확인 중 예외가 발생하면 false를 반환합니다.
     */
    private fun hasActiveLoadingActivity(): Boolean {
        return try {
            NSignageApplication.getInstance().hasActiveLoadingActivity()
        } catch (_: Exception) {
            // If the check itself throws, the screen is treated as inactive and the launch goes
            // ahead.
            false
        }
    }

    /**
     * 현재 디바이스의 시리얼 번호를 SharedPreferences에서 가져옵니다.
     * 읽기에 실패하면 빈 문자열을 반환합니다.
     */
    private fun getSerialNumber(context: Context): String {
        return try {
            // SharedPreferences에서 시리얼 번호 가져오기
            val sharedPrefs = context.getSharedPreferences("device_prefs", Context.MODE_PRIVATE)
            sharedPrefs.getString("serial_no", "") ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    companion object {
        private const val TAG = "BootReceiver"
    }
}
