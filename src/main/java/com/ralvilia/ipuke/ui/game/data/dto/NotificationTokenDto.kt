/*
 * Wraps one notification token; the private property gets no public getter.
 */
package com.ralvilia.ipuke.ui.game.data.dto

data class NotificationTokenDto (
    private val notification_token: String,
)
