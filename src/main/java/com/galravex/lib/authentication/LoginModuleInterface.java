package com.galravex.lib.authentication;

/**
 * The login module of the SDK a game embeds: who is logged in, and how to log them out (the
 * anti-cheat kick uses it).
 */
public interface LoginModuleInterface {

    String getUserId();

    void logout();
}
