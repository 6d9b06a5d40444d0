/*
 * Finds the device's IPv4 address by scanning its network interfaces.
 */
package com.melleria.sdk.utils;

import android.content.Context;

import com.pellarix.framework.log.MLog;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * 网络信息工具
 */
public class NetUtil {

    /**
     * 本机第一个非回环 IPv4 地址，取不到时返回 ""
     */
    public static String getIp(Context context) {
        try {
            // Returns the first match in the order the system lists interfaces. IPv6 and loopback
            // addresses are skipped, and with no match or an error the result is "".
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            MLog.e(e);
        }
        return "";
    }
}
