package me.selvenia.nsignage.model.data

/**
 * 재부팅 명령을 내부로 전달하는 도메인 객체.
 */
data class RebootCommandRequest(
    val commandId: String?,
    val correlationId: String?,
    val receivedAtMs: Long,
)
