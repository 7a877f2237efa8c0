/*
 * Turns list-diff updates between stored profiles and fetched packages into profile work,
 * launching each batch on the activity's coroutine scope. Inserted packages are downloaded and
 * removed profiles are deleted, while changes are only logged and moves are ignored.
 */
package io.beltaro.nil

import androidx.recyclerview.widget.ListUpdateCallback
import io.beltaro.nil.common.utils.Log
import io.beltaro.nil.service.model.Profile
import io.beltaro.nil.remote.withProfile
import kotlinx.coroutines.launch

class PackageDiffCallback(private val activity: MainActivity,
                          private val pkgs: ArrayList<Pkg>,
                          private val oldList: Array<Profile>) : ListUpdateCallback {
    override fun onChanged(position: Int, count: Int, payload: Any?) {
        Log.i("diffPackage, onchange, $position")
    }

    override fun onMoved(fromPosition: Int, toPosition: Int) {}

    override fun onInserted(position: Int, count: Int) {
        android.util.Log.i("diffPackage", "onInsert, position:$position")
        activity.launch {
            // Insert positions index the new list pkgs; every item of the batch is downloaded.
            for (i in position until position + count) activity.downloadProfile(pkgs[i], -1)
        }
    }

    override fun onRemoved(position: Int, count: Int) {
        android.util.Log.i("diffPackage", "onRemoved, position:$position")
        activity.launch {
            // Removal positions index oldList, so ids come from the old array: position 2 with
            // count 2 deletes oldList[2] and oldList[3].
            withProfile { for (i in position until position + count) delete(oldList[i].id) }
        }
    }
}
