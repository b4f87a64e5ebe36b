/*
 * Extension properties that look up the profile details screen's views by id on an Activity each
 * time they are read, cast to the declared types.
 */
package kotlinx.android.synthetic.main.activity_profile_details

import android.app.Activity
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.rennonor.SchoolDiary.R
import com.rey.material.widget.ProgressView

/**
 * toolbar and progressView also exist in other accessor packages; the import only picks which
 * declaration compiles, since all of them search the same R.id.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.progressView: ProgressView get() = findViewById(R.id.progressView)
val Activity.profilePic: ImageView get() = findViewById(R.id.profilePic)
val Activity.roleText: TextView get() = findViewById(R.id.roleText)
val Activity.emailTextView: TextView get() = findViewById(R.id.emailTextView)
val Activity.phoneText: TextView get() = findViewById(R.id.phoneText)
val Activity.childrenDetailsCardView: CardView get() = findViewById(R.id.childrenDetailsCardView)
val Activity.childrenDetailsText: TextView get() = findViewById(R.id.childrenDetailsText)
val Activity.mediaCardView: CardView get() = findViewById(R.id.mediaCardView)
val Activity.viewAllImage: TextView get() = findViewById(R.id.viewAllImage)
/**
 * The lookup searches the whole current content of the activity, not a particular card.
 */
val Activity.mediaGridView: RecyclerView get() = findViewById(R.id.mediaGridView)
