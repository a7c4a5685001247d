/*
 * Shows an indeterminate update screen while a JSON payload from start is decoded and handed to
 * LauncherAndroidReleaseRunner on the IO dispatcher. A process-wide slot, taken in onCreate by
 * compare-and-set with a per-instance token, stops a second instance from running alongside; the
 * loser just finishes. After acquiring, each exit path releases the slot and finishes, and
 * onDestroy releases it once more.
 */
package me.selvenia.nsignage.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.selvenia.nsignage.databinding.ActivityUpdateBinding
import me.selvenia.nsignage.manager.update.LauncherAndroidReleaseRunner
import me.selvenia.nsignage.model.data.LauncherAndroidReleasePayload

/**
 * [LauncherAndroidReleaseRunner] 실행 동안 업데이트 화면만 표시한다.
 * 동시 실행 배타는 [start]가 아니라 여기(onCreate)서 슬롯으로 동기화한다.
 */
class LauncherAndroidReleaseActivity : AppCompatActivity() {

    private val job = SupervisorJob()
    /**
     * Main.immediate resumes on the main thread so finish runs there; scope.cancel in onDestroy
     * stops the run.
     */
    private val scope = CoroutineScope(Dispatchers.Main.immediate + job)
    /** Marks this instance's hold on the slot, so only the holder releases it. */
    private val slotToken = Any()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // compareAndSet succeeds only while the slot is null, so a launch during an active run
        // finishes here without touching the slot.
        if (!tryAcquireSlot(slotToken)) {
            finish()
            return
        }
        val binding = ActivityUpdateBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.updateStatusText.text = "NSignage System Updating"
        binding.updateProgressBar.isIndeterminate = true

        val json = intent.getStringExtra(EXTRA_JSON)
        // The slot is already held here, so each early exit must release it or every later launch
        // in the process would be refused.
        if (json == null) {
            releaseSlot(slotToken)
            finish()
            return
        }
        // A parse exception becomes null and joins the same release-and-finish path as a null
        // result.
        val payload = try {
            Gson().fromJson(json, LauncherAndroidReleasePayload::class.java)
        } catch (e: Exception) {
            null
        } ?: run {
            releaseSlot(slotToken)
            finish()
            return
        }

        scope.launch {
            try {
                val installStarted = withContext(Dispatchers.IO) {
                    LauncherAndroidReleaseRunner.run(this@LauncherAndroidReleaseActivity, payload)
                }
                // A started install keeps the screen up for 8000 ms; otherwise the activity
                // finishes at once.
                if (installStarted) {
                    delay(POST_INSTALL_UI_HOLD_MS)
                }
            } finally {
                releaseSlot(slotToken)
                finish()
            }
        }
    }

    override fun onDestroy() {
        scope.cancel()
        // Release matches on the token, so a repeat call clears nothing and an instance that never
        // acquired cannot free another's hold.
        releaseSlot(slotToken)
        super.onDestroy()
    }

    companion object {
        /**
         * Lives in the companion, so one slot is shared by every instance in the process; it holds
         * the token of the instance whose run holds it, and null when free.
         */
        private val slot = AtomicReference<Any?>(null)
        private const val EXTRA_JSON = "payload_json"
        private const val POST_INSTALL_UI_HOLD_MS = 8000L

        private fun tryAcquireSlot(token: Any): Boolean = slot.compareAndSet(null, token)

        private fun releaseSlot(token: Any) {
            slot.compareAndSet(token, null)
        }

        fun start(context: Context, payload: LauncherAndroidReleasePayload) {
            val json = Gson().toJson(payload)
            val intent = Intent(context, LauncherAndroidReleaseActivity::class.java)
            intent.putExtra(EXTRA_JSON, json)
            // NEW_TASK lets a non-Activity context start this activity.
            intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            )
            context.startActivity(intent)
        }
    }
}
