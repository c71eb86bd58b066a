/*
 * Named subclass that hands its list of entries and its label unchanged to the superclass
 * constructor.
 */
package com.obrorix.realtime.ui.custom;

import java.util.List;

public final class EntryDataSet extends com.github.a.a.e.k {
    public EntryDataSet(List<com.github.a.a.e.i> list, String label) {
        super(list, label);
    }
}
