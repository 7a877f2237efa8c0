package io.beltaro.nil.service.model

import android.net.Uri

/** A package as a proxy profile: its subscription URL, downloaded into the profile's file. */
data class Profile(
    val id: Long,
    val name: String,
    val type: Type,
    val uri: Uri,
    val source: String?,
    val isActive: Boolean,
    val pollInterval: Long,
    val maxLength: Int,
    val dueDate: String,
    val traffic: String,
    val usage: String,
) {
    var updatedAt: Long = 0
    var etag: String? = null
    var pkgExpired: Boolean = false

    enum class Type { URL }
}
