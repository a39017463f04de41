/*
 * The two game kinds that the channel config's game_type can name.
 */
package com.calvevia.sdk.config;

public enum GameType {
    TYPE_HTML,
    TYPE_NATIVE
}
