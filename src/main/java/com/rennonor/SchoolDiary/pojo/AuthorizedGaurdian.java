/*
 * Empty class with no fields or methods.
 */
package com.rennonor.SchoolDiary.pojo;

public class AuthorizedGaurdian {
}
