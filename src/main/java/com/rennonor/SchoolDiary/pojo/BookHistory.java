/*
 * Read-only list of book history items, each with a title and issue and return dates kept as
 * unparsed strings.
 */
package com.rennonor.SchoolDiary.pojo;

import java.util.List;

public class BookHistory {
    private List<Items> items;

    public static class Items {
        private String title;
        private String issueDate;
        private String returnDate;

        public String getTitle() { return title; }
        public String getIssueDate() { return issueDate; }
        public String getReturnDate() { return returnDate; }
    }

    public List<Items> getItems() { return items; }
}
