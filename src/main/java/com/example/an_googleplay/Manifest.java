/*
 * Holds the C2D message permission name as a compile-time string constant.
 */
package com.example.an_googleplay;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.dalraren.zh.line.permission.C2D_MESSAGE";
    }
}
