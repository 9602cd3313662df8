/*
 * Delays each search by 300 ms on the main looper, then runs the repository search, narrows it to
 * one type if asked, and publishes grouped rows through LiveData. Each new call cancels the
 * pending run, so only the last query within the delay is searched.
 */
package com.norlevio.rbn_iptv

import android.os.Handler
import android.os.Looper

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class GlobalSearchViewModel : ViewModel() {

    private val _rows = MutableLiveData<List<GlobalSearchRow>>()
    val rows: LiveData<List<GlobalSearchRow>> = _rows

    private val _loading = MutableLiveData(false)
    val loading: LiveData<Boolean> = _loading

    private val handler = Handler(Looper.getMainLooper())
    private var pendingSearch: Runnable? = null

    fun search(query: String, filter: SearchType) {
        pendingSearch?.let { handler.removeCallbacks(it) }
        pendingSearch = Runnable {
            _loading.value = true
            var results = GlobalSearchRepository.search(query)
            results = when (filter) {
                // ALL keeps every type; any other filter keeps only items of that type.
                SearchType.ALL -> results
                else -> results.filter { it.type == filter }
            }
            _rows.value = GlobalSearchRepository.buildRows(results)
            _loading.value = false
        }
        handler.postDelayed(pendingSearch!!, 300L)
    }

    fun clear() {
        // Cancels any pending search so a late run cannot refill the rows just emptied.
        handler.removeCallbacksAndMessages(null)
        _rows.value = emptyList()
    }

    override fun onCleared() {
        super.onCleared()
        handler.removeCallbacksAndMessages(null)
    }
}
