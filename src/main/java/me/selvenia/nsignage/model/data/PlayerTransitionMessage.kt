/*
 * Wraps transition data; request, event and user default to fixed strings unless given.
 */
package me.selvenia.nsignage.model.data

data class PlayerTransitionMessage(
    val request: String = "device.transition",
    val event: String = "device.transition",
    val user: String = "signage.cms",
    val data: List<TransitionData>
)
