// Stand-in for the Qiyu customer-service library's com.qiyukf.unicorn.api.ConsultSource (its
// server can't be had here). Where a consultation comes from: page uri, title, custom text.
package com.qiyukf.unicorn.api;

public class ConsultSource {

    public ConsultSource(String uri, String title, String custom) {
    }
}
