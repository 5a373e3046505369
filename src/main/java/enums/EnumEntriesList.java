package enums;

import j1.h_2;

import java.io.Serializable;

import w0.b_2;
import w0.i_2;

public final class EnumEntriesList extends b_2 implements c1.a_2, Serializable {
    public final Enum[] entries;

    public EnumEntriesList(Enum[] entries) {
        h_2.e(entries, "entries");
        this.entries = entries;
    }

    @Override public int a() {
        return this.entries.length;
    }

    @Override public final boolean contains(Object element) {
        if (!(element instanceof Enum)) {
            return false;
        }
        return containsElement((Enum)element);
    }

    public boolean containsElement(Enum element) {
        h_2.e(element, "element");
        // Looks up by ordinal instead of scanning, which holds only while each constant sits at
        // the index equal to its ordinal, as in an enum's values() array. The identity check
        // rejects a constant of another enum that shares the ordinal.
        return ((Enum)i_2.r(this.entries, element.ordinal())) == element;
    }

    @Override public Enum get(int index) {
        b_2.c.a(index, this.entries.length);
        return this.entries[index];
    }

    @Override public final int indexOf(Object element) {
        if (!(element instanceof Enum)) {
            return -1;
        }
        return indexOfElement((Enum)element);
    }

    public int indexOfElement(Enum element) {
        h_2.e(element, "element");
        int ordinal = element.ordinal();
        int index = ((Enum)i_2.r(this.entries, ordinal)) == element ? ordinal : -1;
        return index;
    }

    @Override public final int lastIndexOf(Object element) {
        if (!(element instanceof Enum)) {
            return -1;
        }
        return lastIndexOfElement((Enum)element);
    }

    public int lastIndexOfElement(Enum element) {
        h_2.e(element, "element");
        // Enum constants are unique, so the first and last index are always the same.
        return indexOf(element);
    }
}
