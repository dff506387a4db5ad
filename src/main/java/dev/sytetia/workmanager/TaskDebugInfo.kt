package dev.sytetia.workmanager

/**
 * Debug information for task tracking.
 */
data class TaskDebugInfo(
    val taskName: String,
    val uniqueName: String? = null,
    val inputData: Map<String, Any?>? = null,
    val startTime: Long,
    val callbackHandle: Long? = null,
    val callbackInfo: String? = null,
)
