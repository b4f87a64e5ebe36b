/*
 * Extension properties that fetch the question editor's views by id from any Activity. Each read
 * calls findViewById again, so nothing is cached. The declared type acts as the cast, so the
 * layout must hold a view of that class under each id.
 */
package kotlinx.android.synthetic.main.activity_create_mcqs

import android.app.Activity
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.rennonor.SchoolDiary.R

val Activity.selectQuestionTypeLayout: CardView get() = findViewById(R.id.selectQuestionTypeLayout)
val Activity.selectedType: TextView get() = findViewById(R.id.selectedType)
val Activity.constraintLayout: LinearLayout get() = findViewById(R.id.constraintLayout)
val Activity.qNameText: EditText get() = findViewById(R.id.qNameText)
val Activity.marksEditText: EditText get() = findViewById(R.id.marksEditText)
val Activity.imageQuestionLayout: LinearLayout get() = findViewById(R.id.imageQuestionLayout)
val Activity.imageQuestionTextLayout: TextInputLayout get() = findViewById(R.id.imageQuestionTextLayout)
val Activity.imageQuestionEdt: TextInputEditText get() = findViewById(R.id.imageQuestionEdt)
val Activity.marksForDocumentEditText: EditText get() = findViewById(R.id.marksForDocumentEditText)
val Activity.optionLayout: LinearLayout get() = findViewById(R.id.optionLayout)
val Activity.optionEdtText: EditText get() = findViewById(R.id.optionEdtText)
val Activity.addOption: ImageView get() = findViewById(R.id.addOption)
/**
 * R.id.recyclerView is one app-wide id. The lookup finds whichever view carries it in the
 * activity's current content, and the imported package makes no difference to that.
 */
val Activity.recyclerView: RecyclerView get() = findViewById(R.id.recyclerView)
