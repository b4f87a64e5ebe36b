/*
 * Reorders a flat list of exam reports into term, sub-term and sub-term-test order for tree
 * display. Reports are grouped by termId in first-seen order. Each term emits its own rows, or a
 * dummy heading if it has none. Then each positive sub-term emits its own rows, or a dummy
 * heading, followed by its test rows. shouldShowTreeView reports whether any nesting exists.
 */
package com.rennonor.SchoolDiary.extensions

import com.rennonor.SchoolDiary.pojo.ExamReport

object ExamReportListExtensions {

    fun sortList(list: List<ExamReport>) : List<ExamReport> {
        val dataList = mutableListOf<ExamReport>()

        val byTerms = list.groupBy {
            it.termId
        }

        for ((_, termReports) in byTerms) {
            // Rows with subTermId 0 belong directly to the term and become its heading rows.
            val termToDataList = termReports?.filter { it.subTermId == 0L }
            if (termToDataList?.isNotEmpty() == true)
                dataList.addAll(termToDataList)
            else {
                // groupBy never yields an empty group, so first() always finds a report to copy
                // the term from.
                val heading: ExamReport = termReports?.first()!!
                val virtualHeadingForSubTermMarks = ExamReport()
                virtualHeadingForSubTermMarks.setTerm(heading.getTerm())
                virtualHeadingForSubTermMarks.setTermId(heading.getTermId())
                virtualHeadingForSubTermMarks.setDummy(true)
                dataList.add(virtualHeadingForSubTermMarks)
            }

            // Only positive subTermId values are grouped here, so rows with a negative subTermId
            // are left out of the result.
            val bySubTerms = termReports
                ?.filter { it.subTermId > 0L }
                ?.groupBy {
                    it.subTermId
                }

            if (bySubTerms != null) {
                for ((_, subTermReports) in bySubTerms) {
                    val subTermToDataList = subTermReports?.filter { it.subTermTestId == 0L }
                    if (subTermToDataList?.isNotEmpty() == true)
                        dataList.addAll(subTermToDataList)
                    else {
                        // Example: term 1 holds (sub 5, test 7) only; a dummy carrying term 1 and
                        // sub-term 5 is inserted before that test row.
                        val heading = subTermReports.first()
                        val virtualHeadingForSubTermTestMarks = ExamReport()
                        virtualHeadingForSubTermTestMarks.setTerm(heading.getTerm())
                        virtualHeadingForSubTermTestMarks.setTermId(heading.getTermId())
                        virtualHeadingForSubTermTestMarks.setSubTerm(heading.getSubTerm())
                        virtualHeadingForSubTermTestMarks.setSubTermId(heading.getSubTermId())
                        virtualHeadingForSubTermTestMarks.setDummy(true)
                        dataList.add(virtualHeadingForSubTermTestMarks)
                    }

                    dataList.addAll(
                        subTermReports.filter {
                            it.subTermTestId > 0L
                        }
                    )
                }
            }
        }

        return dataList
    }

    /**
     * Convenience method to check if the marks report contains Terms & Sub-terms
     * @return true if any report belongs to a sub-term or a sub-term test
     */
    fun shouldShowTreeView(list: List<ExamReport>): Boolean {
        return list.any { it.subTermId > 0 || it.subTermTestId > 0 }
    }
}
