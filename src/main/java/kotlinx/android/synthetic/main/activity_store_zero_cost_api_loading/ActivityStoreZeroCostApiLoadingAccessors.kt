/*
 * Finds the loading screen's ProgressView by id on every read of progressView.
 */
package kotlinx.android.synthetic.main.activity_store_zero_cost_api_loading

import android.app.Activity
import com.rennonor.SchoolDiary.R
import com.rey.material.widget.ProgressView

val Activity.progressView: ProgressView get() = findViewById(R.id.progressView)
