package com.cylara.acsdk.core;

/**
 * The seat this client holds in a session room. permissions packs bit 0 = admin, bit 1 = control.
 */
public class Slot {
    public static final int PERMISSION_ADMIN = 1;
    public static final int PERMISSION_CTRL = 2;

    public int id;
    public String userId;
    public String token;
    public boolean admin;
    public int permissions;

    public static int makePermissions(boolean admin, boolean ctrl) {
        return (admin ? PERMISSION_ADMIN : 0) | (ctrl ? PERMISSION_CTRL : 0);
    }

    public void setCtrl() {
        permissions |= PERMISSION_CTRL;
    }

    public void clrCtrl() {
        permissions &= ~PERMISSION_CTRL;
    }

    public boolean hasAdmin() {
        return admin || (permissions & PERMISSION_ADMIN) != 0;
    }

    public boolean hasCtrl() {
        return (permissions & PERMISSION_CTRL) != 0;
    }

    @Override
    public String toString() {
        return "Slot{id=" + id + ", userId=" + userId + ", admin=" + admin + ", permissions=" + permissions + "}";
    }
}
