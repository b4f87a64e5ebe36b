/*
 * Read-only wrapper of one string key; no setter or constructor assigns it.
 */
package com.rennonor.SchoolDiary.pojo;

public class Module {
    private String key;

    public String getKey() { return key; }
}
