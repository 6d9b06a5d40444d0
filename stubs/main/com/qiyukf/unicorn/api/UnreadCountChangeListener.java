// Stand-in for the Qiyu customer-service library's com.qiyukf.unicorn.api.UnreadCountChangeListener
// (its server can't be had here). Told the number of unread service messages when it changes.
package com.qiyukf.unicorn.api;

public interface UnreadCountChangeListener {
    void onUnreadCountChange(int count);
}
