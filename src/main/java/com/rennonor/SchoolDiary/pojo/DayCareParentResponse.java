/*
 * A read-only daycare response: the group and header it belongs to, a time string and its field
 * entries. With no setters and no constructor arguments, its fields can only be filled by
 * deserialization or reflection.
 */
package com.rennonor.SchoolDiary.pojo;

import java.io.Serializable;
import java.util.ArrayList;

public class DayCareParentResponse implements Serializable {
    private long groupId;
    private String headerName;
    private String headerKey;
    private String time;
    private ArrayList<FieldEntry> fields;

    public long getGroupId() { return groupId; }
    public String getHeaderName() { return headerName; }
    public String getHeaderKey() { return headerKey; }
    public String getTime() { return time; }
    public ArrayList<FieldEntry> getFields() { return fields; }
}
