package me.selvenia.nsignage.model.data

/**
 * Constants are ordered from least to most connectivity.
 */
enum class NetworkReachability {
    NONE,          // 어떤 네트워크도 검증되지 않음
    LOCAL_ONLY,    // LAN 인터페이스는 있으나 인터넷/CMS 불가
    CMS_READY,     // 네트워크 + CMS 연결 가능
}
