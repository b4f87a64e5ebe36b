/*
 * Generic completion callback whose failure side still gets a result of type T as well as the
 * request code.
 */
package com.rennonor.SchoolDiary.listener;

/**
 * Both callbacks carry the request code the task was created with.
 */
public interface IAsyncTaskCompleteListener<T> {
    void OnTaskSuccess(T result, int requestCode);

    void OnTaskError(T result, int requestCode);
}
