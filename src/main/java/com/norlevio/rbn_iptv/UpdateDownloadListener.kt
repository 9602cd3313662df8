/*
 * Callbacks for a download's start, integer progress, finished file path and error.
 */
package com.norlevio.rbn_iptv

interface UpdateDownloadListener {

    fun onStart()

    fun onProgress(percent: Int)

    fun onCompleted(filePath: String)

    fun onError(message: String)
}
