/*
 * Read-only user record: identity, names, role, email, images, birth date, nested phone and
 * address, children, modules, permission codes, ignored roles, a college flag and academic years.
 * No setter or constructor assigns anything, so values come only from reflective population and
 * otherwise stay at their defaults; unlike MyContact, it does not implement Serializable.
 */
package com.rennonor.SchoolDiary.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserResponse {
    private long id;
    private String firstName;
    private String lastName;
    private String role;
    private String email;
    private String imageUrl;
    private String largeImageUrl;
    private String dateOfBirth;
    private Phone phone;
    private Address address;
    private ArrayList<Child> children;
    private ArrayList<Module> modules;
    /**
     * Boxed Integers; contains(5) autoboxes and uses equals, but comparing two elements with ==
     * tests identity and fails outside the small Integer cache.
     */
    private List<Integer> permissions;
    private List<String> ignoreRoles;
    /**
     * A boxed Boolean, so it can be null; unboxing it, as in if (getIsCollege()), throws
     * NullPointerException, whereas Boolean.TRUE.equals(getIsCollege()) treats null as false.
     */
    private Boolean isCollege;
    private List<AcademicYear> academicYears;

    public static class Phone {
        private String nationalNumber;

        public String getNationalNumber() { return nationalNumber; }
    }

    public static class Address {
        private String street;
        private String city;
        private String state;

        public String getStreet() { return street; }
        public String getCity() { return city; }
        public String getState() { return state; }
    }

    /**
     * isCurrentYear is a plain per-year boolean, so nothing here stops several years, or none,
     * from being marked current.
     */
    public static class AcademicYear {
        private long id;
        private String label;
        private boolean isCurrentYear;

        public long getId() { return id; }
        public String getLabel() { return label; }
        public boolean isCurrentYear() { return isCurrentYear; }
    }

    /**
     * Serializable, unlike UserResponse and its other nested classes; holds a gateway name with
     * return and web URL strings.
     */
    public static class PaymentGatewaysV2 implements Serializable {
        private String paymentGateway;
        private String returnUrl;
        private String webUrl;

        public String getPaymentGateway() { return paymentGateway; }
        public String getReturnUrl() { return returnUrl; }
        public String getWebUrl() { return webUrl; }
    }

    public long getId() { return id; }
    public String getFirstName() { return firstName; }
    public String getLastName() { return lastName; }
    public String getRole() { return role; }
    public String getEmail() { return email; }
    public String getImageUrl() { return imageUrl; }
    public String getLargeImageUrl() { return largeImageUrl; }
    public String getDateOfBirth() { return dateOfBirth; }
    public Phone getPhone() { return phone; }
    public Address getAddress() { return address; }
    public ArrayList<Child> getChildren() { return children; }
    public ArrayList<Module> getModules() { return modules; }
    public List<Integer> getPermissions() { return permissions; }
    public List<String> getIgnoreRoles() { return ignoreRoles; }
    public Boolean getIsCollege() { return isCollege; }
    public List<AcademicYear> getAcademicYears() { return academicYears; }
}
