/*
 * Child selector row wrapping one Child, tagged CHILD.
 */
package com.rennonor.SchoolDiary.models

import com.rennonor.SchoolDiary.pojo.Child

class ChildSelectorItem(val child: Child): IChildSelector {
    override val dataType: IChildSelector.DataType = IChildSelector.DataType.CHILD
}
