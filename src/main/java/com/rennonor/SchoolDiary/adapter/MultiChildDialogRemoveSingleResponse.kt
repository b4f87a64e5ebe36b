/*
 * Takes a response whose result is Unit and whose error is a String, and shows one short toast on
 * the context reached through the confirm listener's owner: the error text, or the
 * remove_successfully string when there is no error.
 */
package com.rennonor.SchoolDiary.adapter

import android.widget.Toast

import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.services.response.RetrofitResponse

internal class MultiChildDialogRemoveSingleResponse(private val owner: MultiChildDialogConfirmListener) :
    (RetrofitResponse<Unit, String>) -> Unit {

    override fun invoke(response: RetrofitResponse<Unit, String>) {
        // result is not read; an error shows its own toast instead of the success one.
        val (result, _, error) = response

        // The error is already a String, so toString() gives the same text; the return below means
        // exactly one toast appears.
        if (error != null) {
            Toast.makeText(
                owner.owner.context,
                error.toString(),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        Toast.makeText(
            owner.owner.context,
            owner.owner.context.resources.getString(R.string.remove_successfully),
            Toast.LENGTH_SHORT
        ).show()
    }

}
