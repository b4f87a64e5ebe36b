/*
 * Holds the first and last name of an item's creator with plain accessors; it is Serializable, and
 * either name may be null.
 */
package com.rennonor.SchoolDiary.pojo;

import java.io.Serializable;

public class CreatedBy implements Serializable {
    private String firstName;
    private String lastName;

    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }

    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }
}
