/*
 * Describes one published exam report for a child. Its academic year, term, sub-term and sub-term
 * test each appear as an id and a label, next to the report's url, media path and published and
 * created date strings. Every field has a plain getter and setter. The ids are primitive longs and
 * read 0 when unset, while the string labels read null.
 */
package com.rennonor.SchoolDiary.pojo;

import java.io.Serializable;

public class ExamReport implements Serializable {
    private long academicYearId;
    private String academicYearLabel;
    /**
     * The field is named isCurrentAcademicYear, but its accessors are isCurrentAcademicYear() and
     * setCurrentAcademicYear(). Code that matches accessors to properties by the JavaBeans pattern
     * therefore sees a property named currentAcademicYear.
     */
    private boolean isCurrentAcademicYear;
    private String term;
    /**
     * Each level of the report's place has its own id beside its label, so two terms that share a
     * label can still be told apart by termId.
     */
    private long termId;
    private String subTerm;
    private long subTermId;
    private String subTermTest;
    private long subTermTestId;
    private long childId;
    /**
     * reportUrl and mediaPath are separate strings; this class never derives one from the other.
     */
    private String reportUrl;
    private String publishedDate;
    private String mediaPath;
    private String createdOn;
    /**
     * A plain flag that defaults to false and changes only through setDummy.
     */
    private boolean dummy;

    public long getAcademicYearId() { return academicYearId; }
    public void setAcademicYearId(long academicYearId) { this.academicYearId = academicYearId; }

    public String getAcademicYearLabel() { return academicYearLabel; }
    public void setAcademicYearLabel(String academicYearLabel) { this.academicYearLabel = academicYearLabel; }

    public boolean isCurrentAcademicYear() { return isCurrentAcademicYear; }
    public void setCurrentAcademicYear(boolean isCurrentAcademicYear) { this.isCurrentAcademicYear = isCurrentAcademicYear; }

    public String getTerm() { return term; }
    public void setTerm(String term) { this.term = term; }

    public long getTermId() { return termId; }
    public void setTermId(long termId) { this.termId = termId; }

    public String getSubTerm() { return subTerm; }
    public void setSubTerm(String subTerm) { this.subTerm = subTerm; }

    public long getSubTermId() { return subTermId; }
    public void setSubTermId(long subTermId) { this.subTermId = subTermId; }

    public String getSubTermTest() { return subTermTest; }
    public void setSubTermTest(String subTermTest) { this.subTermTest = subTermTest; }

    public long getSubTermTestId() { return subTermTestId; }
    public void setSubTermTestId(long subTermTestId) { this.subTermTestId = subTermTestId; }

    public long getChildId() { return childId; }
    public void setChildId(long childId) { this.childId = childId; }

    public String getReportUrl() { return reportUrl; }
    public void setReportUrl(String reportUrl) { this.reportUrl = reportUrl; }

    public String getPublishedDate() { return publishedDate; }
    public void setPublishedDate(String publishedDate) { this.publishedDate = publishedDate; }

    public String getMediaPath() { return mediaPath; }
    public void setMediaPath(String mediaPath) { this.mediaPath = mediaPath; }

    public String getCreatedOn() { return createdOn; }
    public void setCreatedOn(String createdOn) { this.createdOn = createdOn; }

    public boolean isDummy() { return dummy; }
    public void setDummy(boolean dummy) { this.dummy = dummy; }
}
