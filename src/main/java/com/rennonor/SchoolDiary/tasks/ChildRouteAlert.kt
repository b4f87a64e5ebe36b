/*
 * Posts a route alert and reports success as a plain Boolean.
 */
package com.rennonor.SchoolDiary.tasks

import com.rennonor.SchoolDiary.models.ChildRouteDetails

interface ChildRouteAlert {
    suspend fun postAlertRequest(childRouteDetails: ChildRouteDetails): Boolean
}
