package io.selvedex.sdk.m;

import java.util.ArrayList;
import java.util.List;

/**
 * Server addresses of the analytics part. The defaults are the live servers; CoreWrapper.setServerMode
 * picks others from the app's meta-data, and pointAt moves all of them to one base address.
 */
public class ServerUrls {
    public static List<String> endpoints = new ArrayList<>();
    public static String eventUrl = "https://ap2.event.analytics.example";
    public static String iamUrl = "https://iam-api.gf.tracking.example/api/v6/inappmessage/campaigns/get";
    public static String gdprUrl = "https://gdpr.tracking.example";
    public static String webApiUrl = "https://web-api.ap2.gf.analytics.example";
    public static String eventPath = "/api/v6/event/%s";
    public static String staticConfigUrl = "https://static.tracking.example/prod/sdk.config/%s/config.json";
    public static String eventFullPath;
    public static String gdprRequestUrl;
    public static String bulkEventUrl;
    public static String deferredDeeplinkUrl;
    public static String drworksUrl;
    public static String actionHistoryListUrl;
    public static String actionHistoryDeviceUrl;
    public static String actionHistoryUserUrl;

    static {
        derive();
    }

    /**
     * Points every server at one base address, such as "http://127.0.0.1:8080".
     */
    public static void pointAt(String base) {
        eventUrl = base;
        webApiUrl = base;
        gdprUrl = base;
        iamUrl = base + "/api/v6/inappmessage/campaigns/get";
        staticConfigUrl = base + "/prod/sdk.config/%s/config.json";
        derive();
    }

    // the same derived URLs that CoreWrapper.setServerMode builds after choosing the base URLs
    private static void derive() {
        gdprRequestUrl = gdprUrl + "/api/opengdpr_requests";
        bulkEventUrl = eventUrl + "/api/v6/event/bulk/%s";
        deferredDeeplinkUrl = eventUrl + "/api/v6/deferred-deeplink/%s";
        drworksUrl = eventUrl + "/api/v6/drworks/%s";
        actionHistoryListUrl = webApiUrl + "/api/v6/ActionHistory/List";
        actionHistoryDeviceUrl = webApiUrl + "/api/v6/actionhistory/%s/device/%s";
        actionHistoryUserUrl = webApiUrl + "/api/v6/actionhistory/%s/user/%s";
        eventFullPath = eventUrl + eventPath;
    }
}
