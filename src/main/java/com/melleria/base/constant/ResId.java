/*
 * Resource names, not numeric ids, grouped by resource type. Most fields are not final and can be
 * reassigned at runtime.
 */
package com.melleria.base.constant;

/**
 * id工具类
 */
public final class ResId {
    public final static class id {
        //webview
        public static String webview = "webview";
        /**
         * Names in this class can differ from their field names, as in lt_tv_message whose value
         * has no lt_ prefix.
         */
        public static String item_icon = "lt_iv_item_icon";
        public static String item_name = "lt_tv_item_name";
        public static String lt_common_dialog_style = "LtCommonDialog";
        public static String lt_tv_message = "tv_message";
    }

    /**
     * splash is mutable, while lt_dialog_custom_progress is the only final name in ResId.
     */
    public final static class layout {
        public static  String splash = "splash";
        public static final String lt_dialog_custom_progress = "lt_dialog_custom_progress";
    }

    /**
     * Each value here matches its field name exactly.
     */
    public final static class string {
        public static String lt_confirm_text = "lt_confirm_text";
        public static String lt_cancel_text = "lt_cancel_text";
        public static String lt_wait_order_msg = "lt_wait_order_msg";
        public static String lt_wait_page_load_msg = "lt_wait_page_load_msg";
        public static String lt_wait_no_finish_order_msg = "lt_wait_no_finish_order_msg";
    }
}
