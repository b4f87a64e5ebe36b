/*
 * Pairs an EYFSSummary row type with content of any type.
 */
package com.rennonor.SchoolDiary.models

class CEYFSSummary<T>(val dataType: EYFSSummary.Type, val content: T) {}
