/*
 * Models one activity entry with its sender and league, and exposes its created_at text as a
 * lazily parsed, cached Joda DateTime.
 */
package com.cyderel.spirefit.components

import org.joda.time.DateTime

data class Activity(
    var api_uri: String? = null,
    var created_at: String? = null,
    var id: Int? = null,
    var body: String? = null,
    var emoji: String? = null,
    var sender: ActivitySender? = null,
    var league: ActivityLeague? = null
) {
    /**
     * Cache for createdAt. Only a successful parse fills it, so a failed parse is retried on every
     * read.
     */
    @Transient
    private var _createdAt: DateTime? = null

    // Parsed lazily from created_at; an unparseable value leaves it null
    @Transient
    var createdAt: DateTime? = _createdAt
        get() {
            try {
                if (_createdAt == null) {
                    if (created_at != null) {
                        _createdAt = DateTime.parse(created_at)
                    } else _createdAt = null
                }
            } catch (e: Exception) {
            }
            return _createdAt
        }

}
