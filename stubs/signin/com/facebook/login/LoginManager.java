/*
 * Singleton whose logOut does nothing here; the real SDK's logOut clears the stored access token
 * and profile.
 */
package com.facebook.login;

/**
 * Stand-in for the Facebook login SDK, which is not served here: the app only logs out of it on
 * logout, and nothing logs in, so there is nothing to do.
 */
public class LoginManager {

    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void logOut() {
    }
}
