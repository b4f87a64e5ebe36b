/*
 * Carries one child's profile: names, school numbers, birth date, allergy, picture, grade, a
 * parent's name, and an in route and an out route, each with its own stop and alert distance. Most
 * fields have a plain getter and setter, and getFullName builds a fallback when no full name is
 * stored. Identity rests on id alone, so equals and hashCode treat two objects with the same id as
 * one child in sets and maps. Java serialization of a Child needs every non-null object it holds
 * to be Serializable too; Grade, RouteStop and the nested Parent are.
 */
package com.rennonor.SchoolDiary.pojo;

import java.io.Serializable;

public class Child implements Serializable {
    private long id;
    private String firstName;
    private String middleName;
    private String lastName;
    private String fullName;
    private String scholarNumber;
    private int rollNumber;
    private String dateOfBirth;
    private String allergy;
    private String imageUrl;
    private String imagePath;
    private Photo photo;
    private Grade grade;
    private Parent parent;
    private Route inRoute;
    private Route outRoute;
    private RouteStop inRouteStop;
    private RouteStop outRouteStop;
    /**
     * The in and out directions each keep their own distance, matching their separate routes and
     * stops; both are 0 until set.
     */
    private long inRouteAlertDistance;
    private long outRouteAlertDistance;

    /**
     * Keeps only the parent's first and last name, and is Serializable so it travels inside a
     * serialized Child.
     */
    public static class Parent implements Serializable {
        private String firstName;
        private String lastName;

        public String getFirstName() { return firstName; }
        public void setFirstName(String firstName) { this.firstName = firstName; }

        public String getLastName() { return lastName; }
        public void setLastName(String lastName) { this.lastName = lastName; }
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }

    public String getMiddleName() { return middleName; }
    public void setMiddleName(String middleName) { this.middleName = middleName; }

    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }

    /**
     * fullName has no plain getter; getFullName below reads it and falls back to the separate
     * names.
     */
    public void setFullName(String fullName) { this.fullName = fullName; }

    public String getScholarNumber() { return scholarNumber; }
    public void setScholarNumber(String scholarNumber) { this.scholarNumber = scholarNumber; }

    public int getRollNumber() { return rollNumber; }
    public void setRollNumber(int rollNumber) { this.rollNumber = rollNumber; }

    public String getDateOfBirth() { return dateOfBirth; }
    public void setDateOfBirth(String dateOfBirth) { this.dateOfBirth = dateOfBirth; }

    public String getAllergy() { return allergy; }
    public void setAllergy(String allergy) { this.allergy = allergy; }

    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }

    public String getImagePath() { return imagePath; }
    public void setImagePath(String imagePath) { this.imagePath = imagePath; }

    /**
     * photo can be set, but this class offers no getter for it.
     */
    public void setPhoto(Photo photo) { this.photo = photo; }

    public Grade getGrade() { return grade; }
    public void setGrade(Grade grade) { this.grade = grade; }

    public Parent getParent() { return parent; }
    public void setParent(Parent parent) { this.parent = parent; }

    public Route getInRoute() { return inRoute; }
    public void setInRoute(Route inRoute) { this.inRoute = inRoute; }

    public Route getOutRoute() { return outRoute; }
    public void setOutRoute(Route outRoute) { this.outRoute = outRoute; }

    public RouteStop getInRouteStop() { return inRouteStop; }
    public void setInRouteStop(RouteStop inRouteStop) { this.inRouteStop = inRouteStop; }

    public RouteStop getOutRouteStop() { return outRouteStop; }
    public void setOutRouteStop(RouteStop outRouteStop) { this.outRouteStop = outRouteStop; }

    public long getInRouteAlertDistance() { return inRouteAlertDistance; }
    public void setInRouteAlertDistance(long inRouteAlertDistance) { this.inRouteAlertDistance = inRouteAlertDistance; }

    public long getOutRouteAlertDistance() { return outRouteAlertDistance; }
    public void setOutRouteAlertDistance(long outRouteAlertDistance) { this.outRouteAlertDistance = outRouteAlertDistance; }

    /**
     * The server's full name, or first and last name when it sent none.
     */
    public String getFullName() {
        // A stored full name wins even when it is empty, because only null falls through to the
        // built name.
        if (fullName != null) {
            return fullName;
        }
        // Example: first "Ann" with last null gives "Ann", and with last "Lee" gives "Ann Lee"; a
        // null firstName with last "Lee" gives "null Lee" by Java string concatenation.
        return lastName == null ? firstName : firstName + " " + lastName;
    }

    @Override
    public boolean equals(Object o) {
        // Equal only to another Child with the same id; names and every other field are ignored,
        // and an instance of a subclass also passes the instanceof test.
        return o instanceof Child && ((Child) o).id == id;
    }

    @Override
    public int hashCode() {
        // Hashes the same id that equals compares, so equal children share a hash code, as HashSet
        // and HashMap require.
        return Long.hashCode(id);
    }
}
