/*
 * Open base class with empty or false defaults, so a view holder can fire any row event and a
 * subclass overrides only the ones it needs.
 */
package com.rennonor.SchoolDiary.adapter.channelmessages

/**
 * Row events of the channel message view holders, by adapter position. ChannelMessagesAdapter
 * overrides what it handles; the rest do nothing.
 */
open class ChannelMessagesAdapterListener {
    open fun onTagButtonClick(position: Int) {}

    open fun onReplyButtonClick(position: Int) {}

    open fun onViewMessageButtonClick(position: Int) {}

    open fun onItemClickListener(position: Int) {}

    open fun onLongItemClickListener(position: Int) {}

    open fun onImageClick(position: Int) {}

    /**
     * Defaults to false, so no row draws as playing or selected unless a subclass says so.
     */
    open fun isMediaPlaying(position: Int): Boolean = false

    open fun isMessageSelected(position: Int): Boolean = false
}
