/*
 * Holds library search results, which Gson reads from the JSON key "items" into itemses. Each
 * Items entry has a read-only book id, title, author and type, and is Serializable so a single
 * result can be passed on.
 */
package com.rennonor.SchoolDiary.pojo;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class LibrarySearchBook {
    @SerializedName("items")
    private ArrayList<Items> itemses;

    public static class Items implements Serializable {
        private long bookId;
        private String title;
        private String author;
        private String type;

        public long getBookId() { return bookId; }
        public String getTitle() { return title; }
        public String getAuthor() { return author; }
        public String getType() { return type; }
    }

    public ArrayList<Items> getItemses() { return itemses; }
}
