/*
 * Empty Kotlin class with no properties or behavior.
 */
package com.rennonor.SchoolDiary.pojo

class Cart
