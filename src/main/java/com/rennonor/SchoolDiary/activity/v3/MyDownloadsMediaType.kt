/*
 * Three values in declaration order ALL, DOCS, MEDIA, with ordinals 0, 1 and 2.
 */
package com.rennonor.SchoolDiary.activity.v3

/**
 * The My Downloads filter chips: every file, documents only, or images and audio only.
 */
enum class MyDownloadsMediaType {
    ALL, DOCS, MEDIA
}
