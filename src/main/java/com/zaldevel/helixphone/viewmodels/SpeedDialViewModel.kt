/*
 * Keeps the speed-dial list in memory and in sync with a JSON string stored through
 * SettingsRepository. On creation it collects the repository's JSON flow and decodes it into
 * entries. Add and remove copy the current list, change the copy and hand it to saveEntries.
 * saveEntries publishes the new list first and then persists it as re-encoded JSON.
 */
package com.zaldevel.helixphone.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zaldevel.helixphone.data.SettingsRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SpeedDialViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = SettingsRepository(application)
    private val gson = Gson()

    private val _entries = MutableStateFlow<List<SpeedDialEntry>>(emptyList())
    val entries: StateFlow<List<SpeedDialEntry>> = _entries.asStateFlow()

    init {
        viewModelScope.launch {
            repository.speedDialEntriesFlow.collect { json ->
                // Malformed or missing JSON falls back to an empty list
                try {
                    // The anonymous TypeToken keeps the generic List<SpeedDialEntry> type, so Gson
                    // builds SpeedDialEntry objects rather than raw maps.
                    val type = object : TypeToken<List<SpeedDialEntry>>() {}.type
                    _entries.value = gson.fromJson(json, type) ?: emptyList()
                } catch (e: Exception) {
                    _entries.value = emptyList()
                }
            }
        }
    }

    fun addEntry(name: String, number: String) {
        viewModelScope.launch {
            val current = _entries.value.toMutableList()
            current.add(SpeedDialEntry(name, number))
            saveEntries(current)
        }
    }

    fun removeEntry(index: Int) {
        viewModelScope.launch {
            val current = _entries.value.toMutableList()
            // An out-of-range index, such as -1 or the list size, is ignored and nothing is saved.
            if (index in current.indices) {
                current.removeAt(index)
                saveEntries(current)
            }
        }
    }

    private suspend fun saveEntries(entries: List<SpeedDialEntry>) {
        // Publishing before the write lets the UI update at once. If the repository flow then
        // re-emits, the collector replaces this list with the decoded copy.
        _entries.value = entries
        val json = gson.toJson(entries)
        repository.updateSpeedDialEntries(json)
    }
}
