package me.selvenia.nsignage.manager.playback

import android.os.Build

/**
 * Фабрика для выбора движка воспроизведения
 */
object PlaybackEngineFactory {

    // Целевые модели устройств
    private val EXO_TARGET_MODELS = setOf(
        "t963_ak301",
        "WT10FACND",
        "S-Series"
    )

    /**
     * Проверяет, нужно ли использовать ExoPlayer для текущего устройства
     */
    fun shouldUseExoByModel(): Boolean =
        Build.MODEL in EXO_TARGET_MODELS
}
