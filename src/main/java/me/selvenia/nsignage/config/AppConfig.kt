package me.selvenia.nsignage.config

import me.selvenia.nsignage.BuildConfig
import me.selvenia.nsignage.model.data.DeploymentMode

/**
 * 앱 전체에서 사용되는 설정값들을 관리하는 중앙 집중식 설정 클래스
 * 경로를 여기서 관리하여 한 곳에서 수정 가능
 */
object AppConfig {

    /**
     * 현재 배포 모드
     * BuildConfig에 정의된 DEPLOYMENT_MODE를 DeploymentMode enum으로 변환
     *
     * 사용법:
     * - BuildConfig.DEPLOYMENT_MODE가 "SAAS"면 DeploymentMode.SAAS 반환
     * - "ON_PREM"이면 DeploymentMode.ON_PREM 반환
     */
    val deploymentMode: DeploymentMode
        get() = when (BuildConfig.DEPLOYMENT_MODE) {
            "ON_PREM" -> DeploymentMode.ON_PREM
            // "SAAS" 또는 알 수 없는 값은 기본적으로 SAAS 모드 사용
            else -> DeploymentMode.SAAS
        }

    /**
     * API 기본 URL
     */
    val API_BASE_URL: String
        get() = BuildConfig.API_BASE_URL

    /**
     * Socket.IO 서버 호스트 (API와 분리)
     */
    val SOCKET_HOST: String
        get() = BuildConfig.SOCKET_HOST

    /**
     * API 엔드포인트 경로
     */
    const val DEVICE_CHECK_ENDPOINT = "/device/check"
    /**
     * Pairing and re-pairing are separate paths that differ only by the "re" prefix, so keep them
     * distinct when editing.
     */
    const val DEVICE_PAIR_ENDPOINT = "/device/pairing-request"
    const val DEVICE_RESEND_REQUEST_ENDPOINT = "/device/repairing-request"
    /**
     * Event, debug and playback logs each have their own upload path.
     */
    const val DEVICE_LOG_UPLOAD_ENDPOINT = "/device/event/log"
    const val DEBUG_LOG_UPLOAD_ENDPOINT = "/device/debug/log"
    const val PLAYBACK_LOG_UPLOAD_ENDPOINT = "/device/playback/log"
    /**
     * Command ack and command callback are distinct paths and should not be merged.
     */
    const val DEVICE_COMMAND_ACK_ENDPOINT = "/device/command-ack"
    const val DEVICE_COMMAND_CALLBACK_ENDPOINT = "/device/command-callback"
    const val DEVICE_SNAPSHOT_ENDPOINT = "/device/snapshot"
    const val NTP_SYNC_ENDPOINT = "/device/ntp-sync"
    /**
     * The version suffix is part of the path, so moving to another list version means editing this
     * constant.
     */
    const val PROGRAM_LIST_ENDPOINT = "/program/list/v3"
    /**
     * Program prefetch jobs use /release/job, while app release jobs use /release/app/job.
     */
    const val PROGRAM_PREFETCH_ACK_ENDPOINT = "/release/job/ack"
    const val PROGRAM_PREFETCH_CALLBACK_ENDPOINT = "/release/job/callback"
    const val APP_RELEASE_JOB_ACK_ENDPOINT = "/release/app/job/ack"
    const val DEVICE_CACHE_LIST_CALLBACK_ENDPOINT = "/device/cache-list-callback"
}
