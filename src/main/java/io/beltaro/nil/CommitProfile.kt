package io.beltaro.nil

import io.beltaro.nil.remote.ProfileClient
import io.beltaro.nil.service.model.Profile
import kotlin.jvm.internal.Ref

suspend fun ProfileClient.commitProfile(metadata: Ref.ObjectRef<Profile>, index: Int) {
    val id = metadata.element!!.id
    update(id, metadata.element!!)
    commitAsync(id).await()
    // Only the profile at index 0 becomes active, after its commit completes.
    if (index == 0) setActive(id)
}
