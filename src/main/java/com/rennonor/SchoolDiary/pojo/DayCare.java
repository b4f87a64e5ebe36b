/*
 * Holds a daycare payload of children groups and parent responses; Gson reads the responses from
 * the JSON key "responses", not from the field name.
 */
package com.rennonor.SchoolDiary.pojo;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class DayCare {
    private ArrayList<DaycareChildrenGroupResponse> groups;
    @SerializedName("responses")
    private ArrayList<DayCareParentResponse> dayCareResponses;

    public ArrayList<DaycareChildrenGroupResponse> getGroups() { return groups; }
    public ArrayList<DayCareParentResponse> getDayCareResponses() { return dayCareResponses; }
}
