/*
 * Holds the maps-receive permission name as a nested string constant.
 */
package com.calnovo.customer;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.calnovo.customer.permission.MAPS_RECEIVE";
    }
}
