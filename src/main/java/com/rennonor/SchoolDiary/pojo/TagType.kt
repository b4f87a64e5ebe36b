/*
 * Three tag modes: assigning, assigning while creating a message, and filtering.
 */
package com.rennonor.SchoolDiary.pojo

enum class TagType {
    TYPE_TAGS_ASSIGN,
    TYPE_TAGS_ASSIGN_CREATE_MESSAGE,
    TYPE_TAGS_FILTER
}
