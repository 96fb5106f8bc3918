/*
 * Stand-in for RxPermissions' Permission (library not served): the answer for one permission, or for
 * several combined (granted only when all are).
 */
package com.tbruyelle.rxpermissions2;

public class Permission {
    public final String name;
    public final boolean granted;

    public Permission(String name, boolean granted) {
        this.name = name;
        this.granted = granted;
    }
}
