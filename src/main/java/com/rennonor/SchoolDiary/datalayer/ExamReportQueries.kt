/*
 * Reads and updates date columns of ExamReport rows. Each row is matched on academicYearId,
 * termId, subTermId, subTermTestId and childId taken from an ExamReport. Only the date is passed
 * as a bound argument; the ids are concatenated into the SQL.
 */
package com.rennonor.SchoolDiary.datalayer

import com.rennonor.SchoolDiary.pojo.ExamReport

class ExamReportQueries : AppRennonorDbContext() {

    fun updateDownloadedDate(downloadedDate: String,examReport: ExamReport,forUserId: Long) {
        getDb(forUserId).execSQL("UPDATE  ExamReport SET downloadedDate = ?  WHERE academicYearId = "+ examReport.academicYearId + " and termId = " +examReport.termId
                                + " and subTermId = " +examReport.subTermId + " and subTermTestId = "+
                examReport.subTermTestId + " and childId = "+examReport.childId, arrayOf<Any>(downloadedDate))
    }
    /**
     * Holds the last value read by getDownloadedDate and is shared across calls on the same
     * instance.
     */
    var date=""
    /**
     * Returns the downloadedDate of the last matching row. When no row matches, it returns
     * whatever `date` already held from an earlier call.
     */
    fun getDownloadedDate(examReport: ExamReport,forUserId: Long):String {
        val cursor = getDb(forUserId).rawQuery("SELECT downloadedDate FROM ExamReport WHERE academicYearId = "+ examReport.academicYearId + " and termId = " +examReport.termId
                                                    + " and subTermId = " +examReport.subTermId + " and subTermTestId = "+
                                                    examReport.subTermTestId + " and childId = "+examReport.childId,null)
        while (cursor.moveToNext()){
            val date = cursor.getString(0)
            this.date = date
        }
        cursor.close()
        return this.date
    }

    fun updatePublishedDate(publishedDate: String, examReport: ExamReport, forUserId: Long) {
        getDb(forUserId).execSQL("UPDATE  ExamReport SET publishedDate = ?  WHERE academicYearId = "+ examReport.academicYearId + " and termId = " +examReport.termId
                + " and subTermId = " +examReport.subTermId + " and subTermTestId = "+
                examReport.subTermTestId + " and childId = "+examReport.childId, arrayOf<Any>(publishedDate))
    }
}
