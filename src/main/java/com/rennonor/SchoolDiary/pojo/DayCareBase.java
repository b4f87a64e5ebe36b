/*
 * Only a container for the nested Header, which pairs a key with its list of FieldEntry values;
 * Header is Serializable, but the outer class is not.
 */
package com.rennonor.SchoolDiary.pojo;

import java.io.Serializable;
import java.util.ArrayList;

public class DayCareBase {

    public static class Header implements Serializable {
        private String key;
        private ArrayList<FieldEntry> fields;

        public String getKey() { return key; }
        public void setKey(String key) { this.key = key; }

        public ArrayList<FieldEntry> getFields() { return fields; }
        public void setFields(ArrayList<FieldEntry> fields) { this.fields = fields; }
    }
}
