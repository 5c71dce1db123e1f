/*
 * Carries a notification's code, nid, comment, zan, atedid and aterid, and saves single items or
 * lists into Android Bundles and restores them. List items are nested under ResultNotify plus
 * their index and are read back in index order.
 */
package com.drataro.result;

import android.os.Bundle;

import java.util.LinkedList;
import java.util.List;

public class ResultNotify {
    public int code;
    public int nid;
    public int comment;
    public int zan;
    public int atedid;
    public int aterid;


    /**
     * Absent keys read as 0, the Bundle.getInt default.
     */
    public ResultNotify(Bundle bundle) {
        this.code = bundle.getInt("code");
        this.nid = bundle.getInt("nid");
        this.comment = bundle.getInt("comment");
        this.zan = bundle.getInt("zan");
        this.atedid = bundle.getInt("atedid");
        this.aterid = bundle.getInt("aterid");

    }

    public ResultNotify() {
    }

    public Bundle getSaveBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("code", code);
        bundle.putInt("nid", nid);
        bundle.putInt("comment", comment);
        bundle.putInt("zan", zan);
        bundle.putInt("atedid", atedid);
        bundle.putInt("aterid", aterid);
        return bundle;
    }

    /**
     * Both a null and an empty list give null, which getListBySavedBundle turns back into an empty
     * list.
     */
    public static Bundle getListSaveBundle(List<ResultNotify> list) {
        Bundle itemBundle;
        if (list == null || list.size() < 1) {
            return null;
        }
        itemBundle = new Bundle();
        for (int i = 0; i < list.size(); i++) {
            itemBundle.putBundle("ResultNotify" + i, list.get(i).getSaveBundle());
        }
        return itemBundle;
    }

    /**
     * Looks up ResultNotify0 to ResultNotify(n-1), where n is the Bundle's entry count, so the
     * Bundle must hold only item keys.
     */
    public final static LinkedList<ResultNotify> getListBySavedBundle(Bundle parentBundle) {
        if (parentBundle == null) {
            return new LinkedList<ResultNotify>();
        }
        LinkedList<ResultNotify> list = new LinkedList<ResultNotify>();
        for (int i = 0; i < parentBundle.size(); i++) {
            list.add(new ResultNotify(parentBundle.getBundle("ResultNotify" + i)));
        }
        return list;
    }


}
