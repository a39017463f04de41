package com.telribex.client.api;

/**
 * Screen aspects of the cloud device, as the player's aspect values.
 */
public enum TelriBexAspect {
    ASPECT_16_9(1), ASPECT_4_3(2), ASPECT_18_9(3), ASPECT_19_5_9(4), ASPECT_20_9(5), ASPECT_21_9(6);

    private final int aspect;

    TelriBexAspect(int aspect) {
        this.aspect = aspect;
    }

    public int getAspect() {
        return aspect;
    }
}
