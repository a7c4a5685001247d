package me.selvenia.nsignage.manager.content

/** prefetch 시 다운로드 결과 (콜백 분기용) */
enum class PrefetchDownloadResult {
    /**
     * Only SUCCESS sends success=true; each other value maps to its own failure code.
     */
    SUCCESS,
    EMPTY_PROGRAMS,
    DOWNLOAD_FAILED,
    NETWORK,
}
