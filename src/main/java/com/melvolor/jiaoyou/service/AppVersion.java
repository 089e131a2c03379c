/*
 * Supplies a fixed version label string for the application.
 */
package com.melvolor.jiaoyou.service;

public final class AppVersion {
    public static String getVersion() {
        return "Jiaoyou_v1.0.3_170123";
    }
}
