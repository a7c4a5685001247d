package me.selvenia.nsignage.manager.content

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.media.MediaPlayer
import android.util.Log
import android.view.Display
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.VideoView

import com.bumptech.glide.Glide

import java.util.IdentityHashMap
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import me.selvenia.nsignage.model.data.LineCoordinates
import me.selvenia.nsignage.model.data.TemplateElement
import me.selvenia.nsignage.model.data.TemplateLayout

/**
 * 템플릿 레이아웃 렌더러 클래스
 */
class TemplateLayoutRenderer private constructor(private val context: Context) {

    companion object {
        private const val TAG = "TemplateLayoutRenderer"
        @Volatile
        private var MAIN_INSTANCE: TemplateLayoutRenderer? = null
        @Volatile
        private var SECONDARY_INSTANCE: TemplateLayoutRenderer? = null

        fun getInstance(context: Context): TemplateLayoutRenderer =
            MAIN_INSTANCE ?: synchronized(this) {
                MAIN_INSTANCE ?: TemplateLayoutRenderer(context.applicationContext).also {
                    MAIN_INSTANCE = it
                }
            }

        /** 듀얼 디스플레이용: 메인과 분리된 렌더러·코루틴 스코프 사용 */
        fun getSecondaryInstance(context: Context): TemplateLayoutRenderer =
            SECONDARY_INSTANCE ?: synchronized(this) {
                // A separate instance, so the second display has its own view map, gate and
                // coroutine scope.
                SECONDARY_INSTANCE ?: TemplateLayoutRenderer(context.applicationContext).also {
                    SECONDARY_INSTANCE = it
                }
            }

        fun cleanup() {
            MAIN_INSTANCE?.cleanup()
            SECONDARY_INSTANCE?.cleanup()
            MAIN_INSTANCE = null
            SECONDARY_INSTANCE = null
        }

        /** 기존 렌더러를 종료하고 인스턴스 슬롯을 비움 */
        fun resetInstances() {
            // Holds the companion lock, so a concurrent getInstance cannot return a renderer that
            // is being shut down.
            synchronized(this) {
                MAIN_INSTANCE?.shutdown()
                SECONDARY_INSTANCE?.shutdown()
                MAIN_INSTANCE = null
                SECONDARY_INSTANCE = null
            }
        }
    }

    private val fileManager = FileManager.getInstance(context)

    // 동적 비디오 플레이어들을 위한 참조 (key: slotIndex)
    private val elementVideoViews = mutableMapOf<Int, VideoView>()

    // cleanup 시 tracked 뷰 stopPlayback, shutdown은 scope 취소
    private var rendererScope: CoroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /** 현재 렌더 중인 템플릿의 영상 반복 재생 설정(캐시 경로 비디오에만 적용) */
    private var currentTemplateLoopVideos: Boolean = false

    /**
     * 모든 캐시 기반 템플릿 영상이 [android.media.MediaPlayer]에서 prepare 완료된 뒤
     * 동시에 [start]하기 위한 게이트. VideoView별로 cached 경로가 있으면 prepare 후 ack,
     * 없으면 prepare하지 않고 즉시 ack.
     */
    private val templateVideoStartLock = Any()
    private var templateVideoPrepareExpected: Int = 0
    private var templateVideoPrepareAck: Int = 0
    private var pendingTemplateStartList: List<VideoView>? = null
    private val templateVideoHasLocalPath = IdentityHashMap<VideoView, Boolean>()

    /** The display that the rendered container's context shows on; element percentages are of its size. */
    private var renderDisplay: Display? = null

    /** The status-log callback each tracked view posted, so a release can remove it. */
    private val videoStatusLogs = IdentityHashMap<VideoView, Runnable>()

    /** Each view's aspect-fit resize, run by whichever prepared listener the view has last. */
    private val videoFitListeners = IdentityHashMap<VideoView, MediaPlayer.OnPreparedListener>()

    /**
     * 템플릿 레이아웃을 동적으로 구성된 뷰에 렌더링한다.
     * 
     * @param container 템플릿을 렌더링할 부모 ViewGroup
     * @param templateLayout 렌더링할 템플릿 레이아웃 정보
     * @param onElementLoaded 각 요소가 로드될 때마다 호출되는 콜백
     */
    fun renderTemplateLayout(
        container: ViewGroup,
        templateLayout: TemplateLayout,
        onElementLoaded: (TemplateElement) -> Unit = {},
        loopTemplateVideos: Boolean = false
    ) {
        // Read later by the prepared listeners that startAllVideos installs.
        currentTemplateLoopVideos = loopTemplateVideos
        renderDisplay = (context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).getDisplay(
            (container.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.displayId
        )
        // Gate state is reset before old views are released, so late acks from the previous layout
        // find no pending list.
        synchronized(templateVideoStartLock) {
            pendingTemplateStartList = null
            templateVideoPrepareExpected = 0
            templateVideoPrepareAck = 0
        }
        templateVideoHasLocalPath.clear()
        // Cancels the previous layout's delayed path setups before their views are dropped from
        // elementVideoViews.
        cancelPendingVideoSetup()
        releaseTrackedVideoViews(suspendPlayers = false)

        Log.d(TAG, "Rendering template layout with ${templateLayout.elements.size} elements")

        // 이전 뷰 clear 전에 모든 ImageView에 대해 Glide 타깃 해제 (재생성 시 동일 뷰에 로드되는 문제 방지)
        clearGlideTargetsInContainer(container)
        // 이전 뷰 클리어
        container.removeAllViews()

        // RelativeLayout을 컨테이너로 생성
        val templateContainer = RelativeLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        // slotIndex is the element's position in the list, including elements whose view could not
        // be created; it keys elementVideoViews and sets z-order.
        templateLayout.elements.forEachIndexed { slotIndex, element ->
            val elementView = createElementView(element, loopTemplateVideos, slotIndex)
            if (elementView != null) {
                // Z-order 설정: slotIndex가 낮을수록 아래에, 높을수록 위에 표시
                elementView.elevation = slotIndex.toFloat()
                templateContainer.addView(elementView)
                onElementLoaded(element)

                // 겹치는 요소 확인용 로그
                for (i in 0 until templateContainer.childCount - 1) {
                    val existingView = templateContainer.getChildAt(i)
                    if (isOverlapping(elementView, existingView)) {
                        Log.w(TAG, "Potential overlap detected between element ${element.contentId} and view at index $i")
                    }
                }

                // 디바이더 라인 그리기
                val currentDividerConfig = templateLayout.dividerConfig
                if (currentDividerConfig != null && currentDividerConfig.use) {
                    currentDividerConfig.lines.forEach { lineCoordinates ->
                        val lineView = createLineDivider(lineCoordinates, currentDividerConfig.color)
                        // 디바이더 레이어: 요소들보다 위에
                        lineView.elevation = (slotIndex + 1).toFloat() + 1.0f
                        templateContainer.addView(lineView)
                    }
                }

                // 요소가 성공적으로 생성되었을 때 화면에 표시되도록 설정
                elementView.visibility = View.VISIBLE
                elementView.alpha = 1.0f

                // 비디오 요소인 경우 추가 보장
                if (element.mediaType.startsWith("video/") && elementView is android.widget.VideoView) {
                    elementView.visibility = View.VISIBLE
                    elementView.alpha = 1.0f
                    Log.d(TAG, "Video element ${element.contentId} visibility set to VISIBLE")
                }
            } else {
                Log.w(TAG, "Failed to create view for element ${element.contentId}")
            }
        }

        // 모든 요소가 추가된 후에 컨테이너에 추가
        container.addView(templateContainer)

        // 최종 상태 확인
        Log.d(TAG, "Template layout rendered with ${templateContainer.childCount} elements")
        Log.d(TAG, "Video views stored: ${elementVideoViews.size}")
    }

    /**
     * 단일 템플릿 요소에 대한 View를 생성한다.
     * 
     * @param element 뷰가 필요한 템플릿 요소
     * @return 생성된 View 또는 실패 시 null
     */
    private fun createElementView(
        element: TemplateElement,
        loopTemplateVideos: Boolean,
        slotIndex: Int
    ): View? {
        return when {
            element.mediaType.startsWith("video/") -> createVideoView(element, loopTemplateVideos, slotIndex)
            element.mediaType.startsWith("image/") -> createImageView(element)
            else -> {
                Log.w(TAG, "Unknown media type for element ${element.contentId}: ${element.mediaType}")
                null
            }
        }
    }

    /**
     * 16진수 색상 문자열을 Color 값으로 변환한다.
     * 
     * @param colorString 16진수 색상 문자열 (예: "#ff0000") 또는 색상 이름 (예: "black", "white")
     * @return Color 값
     */
    private fun parseColor(colorString: String): Int {
        return try {
            // Only "black" and "white" are matched case-insensitively; anything else goes to
            // Color.parseColor, which throws IllegalArgumentException when it cannot parse the
            // string.
            when (colorString.lowercase()) {
                "black" -> Color.BLACK
                "white" -> Color.WHITE
                else -> Color.parseColor(colorString)
            }
        } catch (e: IllegalArgumentException) {
            // An unparseable color falls back to black instead of failing the divider.
            Log.w(TAG, "Invalid color format: $colorString, defaulting to black")
            Color.BLACK
        }
    }

    /**
     * 라인 디바이더를 생성한다.
     * 
     * @param lineCoordinates 라인의 시작점과 끝점 좌표
     * @param color 색상
     * @return 생성된 라인 View
     */
    private fun createLineDivider(lineCoordinates: LineCoordinates, color: String): View {
        val parsedColor = parseColor(color)
        val screenWidth = getScreenWidth()
        val screenHeight = getScreenHeight()

        // 시작점·끝점 좌표 (백분율, 픽셀 변환은 onDraw에서 수행)
        val startX = lineCoordinates.start.x
        val startY = lineCoordinates.start.y
        val endX = lineCoordinates.end.x
        val endY = lineCoordinates.end.y

        return object : View(context) {
            private val paint = Paint().apply {
                this.color = parsedColor
                strokeWidth = 2f
                style = Paint.Style.STROKE
                isAntiAlias = true
            }

            override fun onDraw(canvas: Canvas) {
                super.onDraw(canvas)
                val viewWidth = width.toFloat()
                val viewHeight = height.toFloat()
                
                // 백분율을 픽셀로 변환
                val pixelX1 = (startX * viewWidth) / 100f
                val pixelY1 = (startY * viewHeight) / 100f
                val pixelX2 = (endX * viewWidth) / 100f
                val pixelY2 = (endY * viewHeight) / 100f
                
                canvas.drawLine(pixelX1, pixelY1, pixelX2, pixelY2, paint)
            }
        }.apply {
            // 라인이 전체 화면을 덮도록 설정
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )
            isClickable = false
            isFocusable = false
            setWillNotDraw(false)
        }
    }

    /**
     * 비디오 View를 생성한다.
     * 
     * @param element 템플릿 요소
     * @return VideoView를 담은 FrameLayout
     */
    private fun createVideoView(
        element: TemplateElement,
        loopTemplateVideos: Boolean,
        slotIndex: Int
    ): FrameLayout {
        val screenWidth = getScreenWidth()
        val screenHeight = getScreenHeight()

        // 좌표 계산: 백분율을 픽셀로 변환
        val videoWidth = (element.position.width * screenWidth / 100).toInt()
        val videoHeight = (element.position.height * screenHeight / 100).toInt()
        val leftMargin = (element.position.left * screenWidth / 100).toInt()
        val topMargin = (element.position.top * screenHeight / 100).toInt()

        Log.d(TAG, "Creating video view for slot=$slotIndex contentId=${element.contentId}")
        Log.d(TAG, "  Position: left=${element.position.left}%, top=${element.position.top}%")
        Log.d(TAG, "  Size: width=${element.position.width}%, height=${element.position.height}%")
        Log.d(TAG, "  Calculated: left=${leftMargin}px, top=${topMargin}px, width=${videoWidth}px, height=${videoHeight}px")
        Log.d(TAG, "  Screen: ${screenWidth}x${screenHeight}")

        // FrameLayout을 컨테이너로 사용
        val containerLayout = FrameLayout(context).apply {
            layoutParams = RelativeLayout.LayoutParams(videoWidth, videoHeight).apply {
                setMargins(leftMargin, topMargin, 0, 0)
            }
        }

        // 기본 VideoView 사용
        val videoView = VideoView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
            visibility = View.VISIBLE
            isClickable = false
            isFocusable = false

            // 비디오 크기 변경 리스너 - 컨테이너에 맞게 크기 조정
            videoFitListeners[this] = MediaPlayer.OnPreparedListener { player ->
                val videoW = player.videoWidth
                val videoH = player.videoHeight

                if (videoW > 0 && videoH > 0) {
                    val containerW = containerLayout.width
                    val containerH = containerLayout.height

                    // 비디오와 컨테이너의 종횡비 비교
                    val videoAspect = videoW.toFloat() / videoH.toFloat()
                    val containerAspect = containerW.toFloat() / containerH.toFloat()

                    val layoutParams = layoutParams as FrameLayout.LayoutParams
                    // Fits the video inside the container. E.g. a 1920x1080 video (1.78) in an
                    // 800x800 container (1.0) becomes 800x450, centred.
                    if (videoAspect > containerAspect) {
                        // 비디오가 더 넓음 - 너비를 기준으로
                        layoutParams.width = containerW
                        layoutParams.height = (containerW / videoAspect).toInt()
                    } else {
                        // 비디오가 더 높음 - 높이를 기준으로
                        layoutParams.width = (containerH * videoAspect).toInt()
                        layoutParams.height = containerH
                    }

                    layoutParams.gravity = Gravity.CENTER
                    setLayoutParams(layoutParams)
                }
            }
        }

        containerLayout.addView(videoView)
        setupElementVideoView(videoView, element, loopTemplateVideos, slotIndex)
        return containerLayout
    }

    /**
     * 템플릿 요소에 대한 ImageView를 생성한다.
     * 
     * @param element 템플릿 요소
     * @return 생성된 ImageView
     */
    private fun createImageView(element: TemplateElement): ImageView {
        val screenWidth = getScreenWidth()
        val screenHeight = getScreenHeight()

        // 좌표 계산: 백분율을 픽셀로 변환
        val imageWidth = (element.position.width * screenWidth / 100).toInt()
        val imageHeight = (element.position.height * screenHeight / 100).toInt()
        val leftMargin = (element.position.left * screenWidth / 100).toInt()
        val topMargin = (element.position.top * screenHeight / 100).toInt()

        return ImageView(context).apply {
            // MATCH_PARENT is overwritten at once by the computed pixel size.
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            ).apply {
                width = imageWidth
                height = imageHeight
                setMargins(leftMargin, topMargin, 0, 0)
            }
            scaleType = ImageView.ScaleType.FIT_XY // 이미지가 전체 영역을 채우도록
            // Loaded with the application context, so the request is not tied to an Activity
            // lifecycle; clearGlideTargetsInContainer clears it before the views are removed.
            Glide.with(context.applicationContext).load(element.mediaUrl).into(this)

            Log.d(TAG, "Loaded image element ${element.contentId}: ${element.fileName}")
        }
    }

    /**
     * 개별 VideoView 설정
     * 
     * @param videoView VideoView 인스턴스
     * @param element 템플릿 요소
     */
    private fun setupElementVideoView(
        videoView: VideoView,
        element: TemplateElement,
        loopTemplateVideos: Boolean,
        slotIndex: Int
    ) {
        try {
            elementVideoViews[slotIndex] = videoView

            videoView.setOnErrorListener { mp, what, extra ->
                Log.e(
                    TAG,
                    "Video error for slot=$slotIndex contentId=${element.contentId}: what=$what, extra=$extra"
                )
                try {
                    videoView.stopPlayback()
                    Log.w(TAG, "Video slot=$slotIndex playback stopped due to error")
                } catch (stopException: Exception) {
                    Log.e(TAG, "Failed to stop video slot=$slotIndex", stopException)
                }
                // A source that fails to prepare never reaches the prepared listener, so the error
                // acks the gate in its place and the other videos still start.
                templateVideoHasLocalPath[videoView] = false
                ackTemplateVideoPrepareGate()
                // Returning true marks the error as handled, so VideoView shows no error dialog
                // and does not call the completion listener.
                true
            }
            
            // 비디오 파일 경로 설정 (2초 지연) - cleanup 시 cancelPendingVideoSetup으로 취소됨
            rendererScope.launch {
                try {
                    delay(2000) // 2초 대기
                    // 취소 확인: cleanup 후 실행 시 video 경로 미설정
                    if (!isActive) {
                        Log.d(TAG, "Coroutine cancelled for slot=$slotIndex, skipping video path setup")
                        return@launch
                    }
                    // VideoView가 여전히 추적 중인지 확인 (cleanup 후 재생성 방지)
                    if (!elementVideoViews.containsKey(slotIndex)) {
                        Log.d(TAG, "Video view for slot=$slotIndex was removed, skipping video path setup")
                        // The view is gone, but the ack is still sent so the gate count can still
                        // reach the expected total.
                        templateVideoHasLocalPath[videoView] = false
                        ackTemplateVideoPrepareGate()
                        return@launch
                    }
                    val fileName = element.fileName
                    val checkSum = element.checkSum
                    val checksumAlgorithm = element.checksumAlgorithm
                    val cachedPath = fileManager.getCachedVideoPath(fileName, checkSum, checksumAlgorithm)
                    if (!cachedPath.isNullOrBlank()) {
                        templateVideoHasLocalPath[videoView] = true
                        Log.d(
                            TAG,
                            "Using cached video for slot=$slotIndex contentId=${element.contentId}: $cachedPath"
                        )
                        // 경로 조회 중 코루틴이 취소되었거나 뷰가 제거된 경우 경로를 설정하지 않음
                        if (isActive && elementVideoViews.containsKey(slotIndex)) {
                            videoView.setVideoPath(cachedPath)
                        } else {
                            Log.d(TAG, "Video view for slot=$slotIndex no longer valid, skipping setVideoPath")
                            templateVideoHasLocalPath[videoView] = false
                            ackTemplateVideoPrepareGate()
                        }
                    } else {
                        Log.e(
                            TAG,
                            "Missing cached video for slot=$slotIndex contentId=${element.contentId} " +
                                "(${element.fileName}); skipping (no URL playback)"
                        )
                        templateVideoHasLocalPath[videoView] = false
                        // No path means no prepare, so this coroutine acks on the view's behalf;
                        // otherwise the gate would wait forever.
                        if (isActive && elementVideoViews.containsKey(slotIndex)) {
                            ackTemplateVideoPrepareGate()
                        }
                    }
                } catch (e: CancellationException) {
                    Log.d(TAG, "Video path setup cancelled for slot=$slotIndex")
                    throw e
                } catch (e: Exception) {
                    Log.e(TAG, "Error setting video path for slot=$slotIndex", e)
                    templateVideoHasLocalPath[videoView] = false
                    ackTemplateVideoPrepareGate()
                }
            }
            
            // VideoView 이벤트 리스너들
            videoView.setOnCompletionListener { _ ->
                Log.d(TAG, "Video slot=$slotIndex contentId=${element.contentId} playback completed")
            }

            // VideoView keeps one prepared listener, so this one also runs the aspect-fit resize of
            // createVideoView. The MediaPlayer exists only once prepared, so looping is set here.
            videoView.setOnPreparedListener { mp ->
                videoFitListeners[videoView]?.onPrepared(mp)
                Log.d(TAG, "Video slot=$slotIndex contentId=${element.contentId} is ready to play")
                Log.d(TAG, "Video duration: ${mp.duration}ms")
                Log.d(TAG, "Video is playing after prepare: ${videoView.isPlaying}")
                mp.isLooping = loopTemplateVideos
            }

            // 재생 상태 확인을 위한 딜레이 후 로그
            val statusLog = Runnable {
                Log.d(TAG, "Video slot=$slotIndex playing status after 1s: ${videoView.isPlaying}")
            }
            videoStatusLogs[videoView] = statusLog
            videoView.postDelayed(statusLog, 1000)

            Log.d(TAG, "Setup video view for slot=$slotIndex contentId=${element.contentId}: ${element.fileName}")

        } catch (e: Exception) {
            Log.e(TAG, "Error setting up video view for slot=$slotIndex", e)
        }
    }

    /**
     * Counter gate that releases the whole list at once. Before startAllVideos sets the expected
     * count, expected is 0, so any ack resets both counters and returns through the null pending
     * list. Acks that arrive early are dropped.
     */
    private fun ackTemplateVideoPrepareGate() {
        val toStart = synchronized(templateVideoStartLock) {
            templateVideoPrepareAck++
            if (templateVideoPrepareAck < templateVideoPrepareExpected) {
                // Inside the inline synchronized block this return leaves
                // ackTemplateVideoPrepareGate itself, so nothing is started until the last
                // expected ack arrives.
                return
            }
            val list = pendingTemplateStartList
            pendingTemplateStartList = null
            templateVideoPrepareExpected = 0
            templateVideoPrepareAck = 0
            // Null when startAllVideos has not run since the last reset; the elvis return below
            // ends the call then.
            list
        } ?: return
        if (toStart.isEmpty()) {
            return
        }
        Log.d(
            TAG,
            "All ${toStart.size} template video slots resolved, starting cached sources only"
        )
        // Listeners are cleared first so a later re-prepare or completion cannot ack a gate that
        // has already fired.
        toStart.forEach { vv ->
            vv.setOnPreparedListener(null)
            vv.setOnCompletionListener(null)
        }
        toStart.forEach { vv ->
            if (templateVideoHasLocalPath[vv] == true) {
                try {
                    vv.start()
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to start template VideoView", e)
                }
            }
        }
    }

    /**
     * 모든 템플릿 영상을 동시에 시작한다.
     * 
     * 모든 비디오가 prepare되면 동시에 시작.
     */
    fun startAllVideos() {
        val videosToStart = elementVideoViews.values.toList()

        if (videosToStart.isEmpty()) {
            Log.d(TAG, "No template videos to start")
            return
        }

        Log.d(TAG, "Waiting for all ${videosToStart.size} videos to prepare, then starting together")

        synchronized(templateVideoStartLock) {
            // Every tracked view must ack exactly once for the gate to open. Views with a cached
            // path ack from the prepared listener below, or from the error listener when they fail
            // to prepare; the others ack from the path-setup coroutine.
            templateVideoPrepareExpected = videosToStart.size
            templateVideoPrepareAck = 0
            pendingTemplateStartList = videosToStart
        }

        videosToStart.forEach { videoView ->
            videoView.setOnCompletionListener(null)
            // This replaces the listener set in setupElementVideoView, so the loop flag is copied
            // from currentTemplateLoopVideos here and the aspect-fit resize is run again.
            videoView.setOnPreparedListener { mp ->
                videoFitListeners[videoView]?.onPrepared(mp)
                mp.isLooping = currentTemplateLoopVideos
                ackTemplateVideoPrepareGate()
            }
        }
    }

    /**
     * 현재 화면 너비를 픽셀 단위로 반환한다.
     * 
     * @return 화면 너비 (픽셀)
     */
    private fun getScreenWidth(): Int {
        return try {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val point = Point()
            // getRealSize includes system decoration areas, so percentages map to the whole
            // physical display of the container's context (a presentation's is its own display);
            // displayMetrics is the fallback.
            (renderDisplay ?: windowManager.defaultDisplay).getRealSize(point)
            point.x
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get screen width", e)
            context.resources.displayMetrics.widthPixels
        }
    }

    /**
     * 현재 화면 높이를 픽셀 단위로 반환한다.
     * 
     * @return 화면 높이 (픽셀)
     */
    private fun getScreenHeight(): Int {
        return try {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val point = Point()
            (renderDisplay ?: windowManager.defaultDisplay).getRealSize(point)
            point.y
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get screen height", e)
            context.resources.displayMetrics.heightPixels
        }
    }

    /**
     * 렌더러 전체를 종료한다. scope 취소 및 리소스 해제.
     * 리스너/스레드 대기 없음으로 메인 스레드 블로킹 방지.
     */
    fun shutdown() {
        cancelPendingVideoSetup()
        releaseTrackedVideoViews(suspendPlayers = false)
        synchronized(templateVideoStartLock) {
            pendingTemplateStartList = null
            templateVideoPrepareExpected = 0
            templateVideoPrepareAck = 0
        }
        templateVideoHasLocalPath.clear()
        // Cancelling the scope also cancels its SupervisorJob. A fresh scope is created so this
        // instance can render again after shutdown.
        rendererScope.cancel()
        rendererScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
        Log.d(TAG, "Template layout renderer shut down")
    }

    /**
     * 리소스 정리 (기존 API 유지, shutdown 호출)
     */
    fun cleanup() {
        shutdown()
    }

    /**
     * 단일 템플릿 컨테이너 정리 (Glide 타깃 해제, 뷰 제거). 중앙 집중 라이프사이클 관리용.
     */
    fun cleanupTemplate(container: ViewGroup) {
        cancelPendingVideoSetup()
        synchronized(templateVideoStartLock) {
            pendingTemplateStartList = null
            templateVideoPrepareExpected = 0
            templateVideoPrepareAck = 0
        }
        templateVideoHasLocalPath.clear()
        // Unlike renderTemplateLayout, players are also suspended here because the container is
        // emptied without a new layout replacing it.
        releaseTrackedVideoViews(suspendPlayers = true)
        clearGlideTargetsInContainer(container)
        container.removeAllViews()
        Log.d(TAG, "Template cleanup completed")
    }

    /**
     * 대기 중인 비디오 설정 코루틴만 취소한다.
     */
    private fun cancelPendingVideoSetup() {
        // Only the children are cancelled. The SupervisorJob stays active, so later launches in
        // rendererScope still run.
        val job = rendererScope.coroutineContext[Job]
        job?.cancelChildren()
    }

    /**
     * 추적 중인 모든 VideoView의 재생을 중지하고 콜백을 제거한다.
     */
    private fun releaseTrackedVideoViews(suspendPlayers: Boolean = false) {
        if (elementVideoViews.isEmpty()) {
            return
        }
        Log.d(TAG, "Releasing ${elementVideoViews.size} tracked template video views")
        elementVideoViews.values.forEach { videoView ->
            try {
                videoView.stopPlayback()
                if (suspendPlayers) {
                    videoView.suspend()
                    videoView.setVideoPath(null)
                }
                videoView.removeCallbacks(videoStatusLogs.remove(videoView))
                videoFitListeners.remove(videoView)
                videoView.setOnPreparedListener(null)
                videoView.setOnErrorListener(null)
                videoView.setOnCompletionListener(null)
            } catch (e: Exception) {
                Log.w(TAG, "Error releasing template video view", e)
            }
        }
        // Clearing the map makes pending path-setup coroutines see their slot as removed and skip
        // setVideoPath.
        elementVideoViews.clear()
    }

    /**
     * ImageView에 로드된 Glide 리소스를 해제한다.
     */
    private fun clearGlideTargetsInContainer(container: ViewGroup) {
        for (i in 0 until container.childCount) {
            clearGlideTargetsInView(container.getChildAt(i))
        }
    }

    /**
     * Recurses because video views sit inside FrameLayouts and image views inside the
     * RelativeLayout wrapper.
     */
    private fun clearGlideTargetsInView(view: View) {
        when (view) {
            is ImageView -> Glide.with(context.applicationContext).clear(view)
            is ViewGroup -> {
                for (i in 0 until view.childCount) {
                    clearGlideTargetsInView(view.getChildAt(i))
                }
            }
        }
    }

    /**
     * 요소의 비디오가 로드되었는지 확인한다.
     */
    fun isVideoLoaded(slotIndex: Int): Boolean {
        // True only while playing; a prepared but not yet started view reports false.
        val videoView = elementVideoViews[slotIndex]
        return videoView?.isPlaying == true
    }

    /**
     * 디버깅용: 모든 VideoView 상태 로그
     */
    fun logAllVideoStates() {
        Log.d(TAG, "=== Video View States ===")
        Log.d(TAG, "Total video views tracked: ${elementVideoViews.size}")

        elementVideoViews.forEach { (slotIndex, videoView) ->
            Log.d(
                TAG,
                "Slot $slotIndex: isPlaying=${videoView.isPlaying}"
            )
        }

        Log.d(TAG, "=== End Video States ===")
    }

    /**
     * 두 View가 서로 겹치는지 확인한다.
     * 
     * @param view1 첫 번째 View
     * @param view2 두 번째 View
     * @return 겹치면 true, 아니면 false
     */
    private fun isOverlapping(view1: View, view2: View): Boolean {
        val layoutParams1 = view1.layoutParams as? RelativeLayout.LayoutParams ?: return false
        val layoutParams2 = view2.layoutParams as? RelativeLayout.LayoutParams ?: return false

        // Uses margins plus measured size; views that have not been laid out yet report width and
        // height 0.
        val left1 = layoutParams1.leftMargin
        val top1 = layoutParams1.topMargin
        val right1 = left1 + view1.width
        val bottom1 = top1 + view1.height

        val left2 = layoutParams2.leftMargin
        val top2 = layoutParams2.topMargin
        val right2 = left2 + view2.width
        val bottom2 = top2 + view2.height

        // 경계선만 맞닿은 경우는 겹침으로 판단하지 않음
        return right1 > left2 && left1 < right2 && bottom1 > top2 && top1 < bottom2
    }
}
