/*
 * Uses a class's fully qualified name as its posted-methods signature.
 */
package com.example.dynamicislandxposed

internal val postedMethodsSignature: (Class<*>) -> CharSequence = { c -> c.name }
