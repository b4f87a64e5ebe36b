/*
 * Has no members of its own and only hosts a callback for a clicked item's view and position.
 */
package com.rennonor.SchoolDiary.listener;

import android.view.View;

public class RecyclerItemClickListener {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
