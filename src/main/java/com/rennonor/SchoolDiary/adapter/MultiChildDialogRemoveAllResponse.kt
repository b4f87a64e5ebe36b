/*
 * Takes a response whose result is Unit and whose error is a String, and shows a short toast
 * through the context of the confirm listener's owner: the error text when there is one, otherwise
 * the remove_successfully string.
 */
package com.rennonor.SchoolDiary.adapter

import android.widget.Toast

import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.services.response.RetrofitResponse

internal class MultiChildDialogRemoveAllResponse(private val owner: MultiChildDialogConfirmListener) :
    (RetrofitResponse<Unit, String>) -> Unit {

    override fun invoke(response: RetrofitResponse<Unit, String>) {
        // result is not read; the success toast follows a response without error.
        val (result, _, error) = response

        if (error != null) {
            // Returning after the error toast keeps the success toast from showing as well, so
            // exactly one toast appears per response.
            Toast.makeText(owner.owner.context, error, Toast.LENGTH_SHORT).show()
            return
        }

        Toast.makeText(
            owner.owner.context,
            owner.owner.context.resources.getString(R.string.remove_successfully),
            Toast.LENGTH_SHORT
        ).show()

    }
}
