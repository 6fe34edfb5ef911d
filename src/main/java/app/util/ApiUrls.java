/*
 * Holds the backend endpoint URLs; XuberApplication's request queue replaces their placeholder
 * hosts before anything is sent.
 */
package app.util;

/**
 * Backend addresses shared by several screens.
 */
public class ApiUrls {

    public static final String LOGIN = "https://rides.example/api/provider/login";
    public static final String SERVICE_STATUS = "https://rides.example/api/provider/service_status";
    public static final String MESSAGE_URL = "https://rides.example/api/provider/message";
}
