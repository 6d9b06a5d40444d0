// Stand-in for the Qiyu customer-service library's com.qiyukf.unicorn.api.UICustomization (its
// server can't be had here). The service screen's look: its orientation (0 landscape, 1 portrait, 2 free).
package com.qiyukf.unicorn.api;

public class UICustomization {
    public int screenOrientation;
}
