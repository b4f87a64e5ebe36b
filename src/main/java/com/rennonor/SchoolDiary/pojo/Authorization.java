/*
 * Read-only login reply holding status, user id, role, the school with its name, logo and modules,
 * a default recipient, a session and a list of user variants. There are no setters, so values come
 * only from however the object is built from the response.
 */
package com.rennonor.SchoolDiary.pojo;

import com.rennonor.SchoolDiary.services.models.UserVariantBasicResponse;

import java.util.ArrayList;
import java.util.List;

public class Authorization {
    private String status;
    private long userId;
    private String role;
    private School school;
    private DefaultRecipient defaultRecipient;
    private Session session;
    private List<UserVariantBasicResponse> allUsers;

    public static class School {
        private String name;
        private String logo;
        private ArrayList<Module> modules;

        public String getName() { return name; }
        public String getLogo() { return logo; }
        public ArrayList<Module> getModules() { return modules; }
    }

    public static class DefaultRecipient {
        /**
         * The recipient id is a string, unlike the long userId of the outer reply.
         */
        private String id;
        private String firstName;
        private String lastName;
        private String imageUrl;
        private String role;

        public String getId() { return id; }
        public String getFirstName() { return firstName; }
        public String getLastName() { return lastName; }
        public String getImageUrl() { return imageUrl; }
        public String getRole() { return role; }
    }

    public static class Session {
        private String id;

        public String getId() { return id; }
    }

    public String getStatus() { return status; }
    public long getUserId() { return userId; }
    public String getRole() { return role; }
    public School getSchool() { return school; }
    public DefaultRecipient getDefaultRecipient() { return defaultRecipient; }
    public Session getSession() { return session; }
    public List<UserVariantBasicResponse> getAllUsers() { return allUsers; }
}
