/*
 * Serializable tag with a string id, a name and a member list; each member carries a string id,
 * names, an image URL and a role. Everything is a plain bean property with no equality override,
 * so two tags with the same id are distinct objects to collections.
 */
package com.rennonor.SchoolDiary.pojo;

import java.io.Serializable;
import java.util.ArrayList;

public class Tag implements Serializable {
    /**
     * Ids here are Strings, unlike the long ids of MyContact and Wall.CreatedBy; matching against
     * those needs a conversion such as Long.parseLong, which throws on non-numeric text.
     */
    private String id;
    private String name;
    private ArrayList<Memb> members;

    public static class Memb implements Serializable {
        private String id;
        private String firstName;
        private String lastName;
        private String imageUrl;
        private String role;

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }

        public String getFirstName() { return firstName; }
        public void setFirstName(String firstName) { this.firstName = firstName; }

        public String getLastName() { return lastName; }
        public void setLastName(String lastName) { this.lastName = lastName; }

        public String getImageUrl() { return imageUrl; }
        public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }

        public String getRole() { return role; }
        public void setRole(String role) { this.role = role; }
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public ArrayList<Memb> getMembers() { return members; }
    public void setMembers(ArrayList<Memb> members) { this.members = members; }
}
