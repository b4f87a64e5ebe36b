/*
 * Child selector header row carrying its text, tagged HEADER.
 */
package com.rennonor.SchoolDiary.models

class ChildSelectorHeader(val headerText: String): IChildSelector {
    override val dataType: IChildSelector.DataType = IChildSelector.DataType.HEADER
}
