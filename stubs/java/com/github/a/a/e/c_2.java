/* Stand-in for the obfuscated chart library (JitPack only, not served): called members only, under the names the code calls. It draws nothing; its data side is real. */
package com.github.a.a.e;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Chart data: the data sets of one chart. */
public class c_2<T extends com.github.a.a.h.b.b_2<? extends i>> {
    protected final List<T> dataSets;

    @SafeVarargs
    public c_2(T... sets) {
        // Unlike the library, no x or y bounds are computed from the sets here.
        dataSets = new ArrayList<>(Arrays.asList(sets));
    }

    public T a(int index) {
        return index < 0 || index >= dataSets.size() ? null : dataSets.get(index);
    }

    public List<T> i() {
        return dataSets;
    }
}
