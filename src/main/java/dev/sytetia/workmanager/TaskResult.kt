package dev.sytetia.workmanager

/**
 * Result of task execution.
 */
data class TaskResult(
    val success: Boolean,
    val duration: Long,
    val error: String? = null,
)
