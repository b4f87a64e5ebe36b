/*
 * Read-only details of one book, with every field a string except the page count.
 */
package com.rennonor.SchoolDiary.pojo;

public class BookInfo {
    private String title;
    private String author;
    private String type;
    /**
     * An int that stays 0 when never set.
     */
    private int pages;
    private String placeOfPublication;
    private String publisher;
    /**
     * Kept as text; nothing here parses it into a date.
     */
    private String dateOfPublication;
    private String isbn;

    public String getTitle() { return title; }
    public String getAuthor() { return author; }
    public String getType() { return type; }
    public int getPages() { return pages; }
    public String getPlaceOfPublication() { return placeOfPublication; }
    public String getPublisher() { return publisher; }
    public String getDateOfPublication() { return dateOfPublication; }
    public String getIsbn() { return isbn; }
}
