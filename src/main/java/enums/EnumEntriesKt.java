package enums;

import j1.h_2;

public abstract class EnumEntriesKt {
    public static final a_2 enumEntries(Enum[] entries) {
        h_2.e(entries, "entries");
        return new EnumEntriesList(entries);
    }
}
