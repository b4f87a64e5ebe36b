/*
 * Carries only the note text returned by the atom note call.
 */
package com.rennonor.SchoolDiary.services.models

data class AtomConfigNoteResponse(val message: String)
