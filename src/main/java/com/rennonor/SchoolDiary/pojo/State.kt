/*
 * Empty serializable class; with no equals override, instances compare by identity.
 */
package com.rennonor.SchoolDiary.pojo

import java.io.Serializable

class State : Serializable
