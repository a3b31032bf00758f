/*
 * Immutable wrapper holding an ordered list of download tasks.
 */
package com.renvovan.service.download

data class DownloadList(val list: List<DownloadTask>)
