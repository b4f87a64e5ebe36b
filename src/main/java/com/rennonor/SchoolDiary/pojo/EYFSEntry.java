/*
 * Keeps only a child id. The nested Status enum has one constant, Deleted, and Attachment and
 * LearningOutcomeFields are empty Serializable classes.
 */
package com.rennonor.SchoolDiary.pojo;

import java.io.Serializable;

public class EYFSEntry implements Serializable {
    private long childId;

    public enum Status {
        Deleted
    }

    public static class Attachment implements Serializable {
    }

    public static class LearningOutcomeFields implements Serializable {
    }

    public long getChildId() { return childId; }
    public void setChildId(long childId) { this.childId = childId; }
}
