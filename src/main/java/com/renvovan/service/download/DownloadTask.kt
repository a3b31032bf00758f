/*
 * Immutable description of one download: source URL, target file, notification flag and
 * identifiers.
 */
package com.renvovan.service.download

data class DownloadTask(
    val url: String,
    val fileName: String,
    val showNotification: Boolean,
    val path: String,
    val id: String,
    val listenerId: String,
    val title: String?,
    val description: String?,
)
