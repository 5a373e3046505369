package enums;

import kotlin.collections.AbstractList;
import kotlin.collections.ArraysKt;
import kotlin.enums.EnumEntries;
import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;
import java.util.Objects;

public final class EnumEntriesList extends AbstractList implements EnumEntries, Serializable {
    public final Enum[] entries;

    public EnumEntriesList(Enum[] entries) {
        Intrinsics.checkNotNullParameter(entries, "entries");
        this.entries = entries;
    }

    @Override public int getSize() {
        return this.entries.length;
    }

    @Override public final boolean contains(Object element) {
        if (!(element instanceof Enum)) {
            return false;
        }
        return containsElement((Enum)element);
    }

    public boolean containsElement(Enum element) {
        Intrinsics.checkNotNullParameter(element, "element");
        // Looks up by ordinal instead of scanning, which holds only while each constant sits at
        // the index equal to its ordinal, as in an enum's values() array. The identity check
        // rejects a constant of another enum that shares the ordinal.
        return ((Enum)ArraysKt.getOrNull(this.entries, element.ordinal())) == element;
    }

    @Override public Enum get(int index) {
        Objects.checkIndex(index, this.entries.length);
        return this.entries[index];
    }

    @Override public final int indexOf(Object element) {
        if (!(element instanceof Enum)) {
            return -1;
        }
        return indexOfElement((Enum)element);
    }

    public int indexOfElement(Enum element) {
        Intrinsics.checkNotNullParameter(element, "element");
        int ordinal = element.ordinal();
        int index = ((Enum)ArraysKt.getOrNull(this.entries, ordinal)) == element ? ordinal : -1;
        return index;
    }

    @Override public final int lastIndexOf(Object element) {
        if (!(element instanceof Enum)) {
            return -1;
        }
        return lastIndexOfElement((Enum)element);
    }

    public int lastIndexOfElement(Enum element) {
        Intrinsics.checkNotNullParameter(element, "element");
        // Enum constants are unique, so the first and last index are always the same.
        return indexOf(element);
    }
}
