/*
 * Carries one notification's code, nid, aterid and atedid, and converts single items or lists to
 * Android Bundles and back. Each list item is nested under the key ComResultNotify plus its index,
 * so order survives the round trip.
 */
package com.drataro.result;

import android.os.Bundle;

import java.util.LinkedList;
import java.util.List;

public class ComResultNotify {
    public int code;
    public int nid;
    public int aterid;
    public int atedid;


    public ComResultNotify(int code, int nid, int aterid, int atedid) {
        this.code = code;
        this.nid = nid;
        this.aterid = aterid;
        this.atedid = atedid;
    }

    public ComResultNotify(Bundle bundle) {
        this.code = bundle.getInt("code");
        this.nid = bundle.getInt("nid");
        this.atedid = bundle.getInt("atedid");
        this.aterid = bundle.getInt("aterid");

    }

    public Bundle getSaveBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("code", code);
        bundle.putInt("nid", nid);
        bundle.putInt("atedid", atedid);
        bundle.putInt("aterid", aterid);
        return bundle;
    }

    /**
     * A null list yields null and an empty list yields an empty Bundle; three items give the keys
     * ComResultNotify0 to ComResultNotify2.
     */
    public static Bundle getListSaveBundle(List<ComResultNotify> list) {
        Bundle itemBundle;
        if (list == null) {
            return null;
        }
        itemBundle = new Bundle();
        for (int i = 0; i < list.size(); i++) {
            itemBundle.putBundle("ComResultNotify" + i, list.get(i).getSaveBundle());
        }
        return itemBundle;
    }

    /**
     * Reads indexes 0 up to the Bundle's entry count, so it expects only item keys; a null Bundle
     * gives an empty list.
     */
    public final static LinkedList<ComResultNotify> getListBySavedBundle(Bundle parentBundle) {
        if (parentBundle == null) {
            return new LinkedList<ComResultNotify>();
        }
        LinkedList<ComResultNotify> list = new LinkedList<ComResultNotify>();
        for (int i = 0; i < parentBundle.size(); i++) {
            list.add(new ComResultNotify(parentBundle.getBundle("ComResultNotify" + i)));
        }
        return list;
    }


}
