/*
 * An empty abstract class with no fields or methods.
 */
package com.example.dynamicislandxposed;

public abstract class NotificationStateA {
}
