/*
 * Holds one list of WallResponse entries, which is null until filled.
 */
package com.rennonor.SchoolDiary.pojo;

import java.util.ArrayList;

public class ChatMessage {
    private ArrayList<WallResponse> messages;

    public ArrayList<WallResponse> getMessages() { return messages; }
}
