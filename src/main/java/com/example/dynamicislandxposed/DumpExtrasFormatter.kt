package com.example.dynamicislandxposed

/** Formats one extras entry as "key=value", with newlines flattened and the value cut to 48 chars. */
internal class DumpExtrasFormatter(private val extras: android.os.Bundle) :
    Function1<String, CharSequence> {
    override fun invoke(k: String): CharSequence {
        // An absent or null extra prints as "k=null"; values over 48 chars are cut.
        val v = extras.get(k)?.toString()?.replace('\n', ' ')?.take(48)
        return "$k=$v"
    }
}
