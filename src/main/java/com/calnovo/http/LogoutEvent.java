/*
 * Has no fields or methods, so an instance carries nothing but its type.
 */
package com.calnovo.http;

public class LogoutEvent {

}
