/*
 * Draws a filled circle whose colour and visibility follow ConnectionStatusManager's state
 * changes, but only while the view is attached to a window. The callback is registered on attach
 * and removed on detach. Each state it receives is posted to the view's thread, where show updates
 * status, paint colour and visibility, then asks for a redraw. The view measures to a fixed
 * dimension resource, adjusted only by the parent's constraints.
 */
package me.selvenia.nsignage.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import me.selvenia.nsignage.R
import me.selvenia.nsignage.manager.connection.ConnectionState
import me.selvenia.nsignage.manager.connection.ConnectionStatus
import me.selvenia.nsignage.manager.connection.ConnectionStatusManager

/**
 * A round dot that shows ConnectionStatusManager's state while it is attached: green, yellow or
 * red, hidden when the state says it should not be shown.
 */
class ConnectionStatusIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Starts as RED, so the dot is red until the first state arrives; it can be read from outside,
     * but only show changes it.
     */
    var status: ConnectionStatus = ConnectionStatus.RED
        private set

    /**
     * The lambda is kept in a field so that removeStateChangeCallback gets the same object that
     * was registered. View.post runs show on the UI thread, whatever thread the manager calls
     * from.
     */
    private val stateCallback: (ConnectionState) -> Unit = { state -> post { show(state) } }

    init {
        paint.color = colorOf(status)
    }

    private fun colorOf(status: ConnectionStatus) = ContextCompat.getColor(
        context,
        when (status) {
            ConnectionStatus.GREEN -> R.color.status_green
            ConnectionStatus.YELLOW -> R.color.status_yellow
            ConnectionStatus.RED -> R.color.status_red
        }
    )

    private fun show(state: ConnectionState) {
        status = state.status
        paint.color = colorOf(state.status)
        visibility = if (state.shouldShow) VISIBLE else GONE
        invalidate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        ConnectionStatusManager.getInstance(context).setStateChangeCallback(stateCallback)
    }

    override fun onDetachedFromWindow() {
        ConnectionStatusManager.getInstance(context).removeStateChangeCallback(stateCallback)
        super.onDetachedFromWindow()
    }

    /**
     * resolveSize takes the parent's exact size under EXACTLY, caps the resource size at the
     * parent's limit under AT_MOST, and keeps the resource size when UNSPECIFIED.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = resources.getDimensionPixelSize(R.dimen.status_indicator_size)
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The radius is half the shorter side, so a non-square view still gets a centred circle:
        // 40 by 30 px gives a radius of 15.
        canvas.drawCircle(width / 2f, height / 2f, minOf(width, height) / 2f, paint)
    }
}
