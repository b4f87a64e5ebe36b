/*
 * Lists the kinds of rows a question list can hold.
 */
package com.rennonor.SchoolDiary.pojo

enum class QuestionListItemType{
    TITLE,QUESTION,TEXT_OPTION,SINGLE_OPTION,MULTIPLE_OPTION,DOCUMENT_UPLOAD
}
