/*
 * Tells DiffUtil which entries of two mixed lists of String and MediaDetails values match, so an
 * adapter gets only the inserts, removes and moves between them.
 */
package com.rennonor.SchoolDiary.adapter

import androidx.recyclerview.widget.DiffUtil

import com.rennonor.SchoolDiary.pojo.MediaDetails

class MyDiffCallback(var oldData: ArrayList<Any>,
                     var newData: ArrayList<Any>) : DiffUtil.Callback(){
    override fun getOldListSize(): Int = oldData.size

    override fun getNewListSize(): Int = newData.size

    /**
     * Strings match by equality and MediaDetails by mediaPath; a mixed pair or any other type
     * never matches, so DiffUtil reports a removal plus an insertion.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val areEqual = when{

            oldData[oldItemPosition] is String && newData[newItemPosition] is String->{
                oldData[oldItemPosition] == newData[newItemPosition]
            }
            oldData[oldItemPosition] is MediaDetails && newData[newItemPosition] is MediaDetails-> {
                (oldData[oldItemPosition] as MediaDetails).mediaPath == (newData[newItemPosition] as MediaDetails).mediaPath
            }
            else -> false

        }
        return areEqual
    }

    /**
     * Same test as areItemsTheSame, so each matched pair is reported unchanged and never rebound
     * as a change.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val areEqual = when{
            oldData[oldItemPosition] is String && newData[newItemPosition] is String-> {
                (oldData[oldItemPosition] == newData[newItemPosition])
            }
            oldData[oldItemPosition] is MediaDetails && newData[newItemPosition] is MediaDetails-> {
                (oldData[oldItemPosition] as MediaDetails).mediaPath == (newData[newItemPosition] as MediaDetails).mediaPath
            }
            else -> false
        }
        return areEqual
    }
}
