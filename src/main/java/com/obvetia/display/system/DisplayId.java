/*
 * Wraps a list of integer rows as a Parcelable. It is written as the row count, then each row's
 * length followed by that row's values, and the Parcel constructor reads the same layout back. For
 * example, [[1,2],[3]] is written as 2, 2, 1, 2, 1, 3.
 */
package com.obvetia.display.system;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class DisplayId implements Parcelable {

    public static final Creator<DisplayId> CREATOR = new Creator<DisplayId>() {
        @Override
        public DisplayId createFromParcel(Parcel in) {
            return new DisplayId(in);
        }

        @Override
        public DisplayId[] newArray(int size) {
            return new DisplayId[size];
        }
    };

    private final List<List<Integer>> id;

    public DisplayId(List<List<Integer>> id) {
        // Keeps the caller's list itself rather than a copy, so later changes to that list show
        // through getId.
        this.id = id;
    }

    protected DisplayId(Parcel in) {
        this.id = new ArrayList<>();

        // Each range bound is read once, before its elements are read, so a count is always
        // consumed before the values it governs.
        IntStream.range(0, in.readInt()).forEach(it -> {
            List<Integer> row = IntStream.range(0, in.readInt()).map(e -> in.readInt()).boxed().collect(Collectors.toList());
            this.id.add(row);
        });
    }

    public List<List<Integer>> getId() {
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id.size());
        this.id.forEach(it -> {
            dest.writeInt(it.size());
            it.forEach(dest::writeInt);
        });
    }
}
