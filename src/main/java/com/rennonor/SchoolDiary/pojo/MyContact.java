/*
 * Serializable contact record with names, role, email, image, phone, a children-details string and
 * a children list. All fields are plain bean properties; equals and hashCode are the only
 * behaviour, and both read id alone, so lists and sets treat two contacts with the same id as one.
 */
package com.rennonor.SchoolDiary.pojo;

import java.io.Serializable;
import java.util.ArrayList;

public class MyContact implements Serializable {
    private long id;
    private String firstName;
    private String lastName;
    private String role;
    private String email;
    private String imageUrl;
    private String childrenDetails;
    private Phone phone;
    private ArrayList<Child> children;

    /**
     * Implements Serializable because MyContact serializes its phone field with it; a
     * non-serializable value there would make serialization throw NotSerializableException.
     */
    public static class Phone implements Serializable {
        private String nationalNumber;

        public String getNationalNumber() { return nationalNumber; }
        public void setNationalNumber(String nationalNumber) { this.nationalNumber = nationalNumber; }
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }

    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }

    public String getRole() { return role; }
    public void setRole(String role) { this.role = role; }

    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }

    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }

    public String getChildrenDetails() { return childrenDetails; }
    public void setChildrenDetails(String childrenDetails) { this.childrenDetails = childrenDetails; }

    public Phone getPhone() { return phone; }
    public void setPhone(Phone phone) { this.phone = phone; }

    public ArrayList<Child> getChildren() { return children; }
    public void setChildren(ArrayList<Child> children) { this.children = children; }

    @Override
    public boolean equals(Object o) {
        return o instanceof MyContact && ((MyContact) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
