/*
 * Callbacks that the channel message list sends to its host for tags, replies, paging and
 * selection.
 */
package com.rennonor.SchoolDiary.adapter.channelmessages

import com.rennonor.SchoolDiary.pojo.ChannelMessage

/**
 * What a screen showing channel messages is told by ChannelMessagesAdapter. The load-more footer
 * asks for the next page through footerListener unless a screen overrides onLoadMoreClick.
 */
interface ChannelAdapterListener {
    fun onTagClick(message: ChannelMessage)

    fun onReplyClick(message: ChannelMessage)

    fun footerListener(position: Int)

    fun onMultiSelectionChanged(isEnabled: Boolean, count: Int)

    /**
     * The default only forwards, so a host that implements footerListener alone still gets
     * load-more taps.
     */
    fun onLoadMoreClick(position: Int) {
        footerListener(position)
    }
}
