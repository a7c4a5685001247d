/*
 * Playable kind; parceled by name, so renaming a constant breaks unparceling.
 */
package me.selvenia.nsignage.model.data

/**
 * プレイアブルタイプ
 */
enum class PlayableType {
    SIMPLE_CONTENT,      // シンプルコンテンツ
    TEMPLATE_LAYOUT      // テンプレートレイアウト
}
