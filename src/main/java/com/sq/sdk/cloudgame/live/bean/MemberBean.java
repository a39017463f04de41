/*
 * Room member parsed by Gson. getUserID returns the id field. newAdd is transient, so Gson neither
 * reads nor writes it, and it stays false until setNewAdd is called.
 */
package com.sq.sdk.cloudgame.live.bean;

/**
 * 同屏房间成员，由房间信息 members 中的一项（Gson）解析。
 */
public class MemberBean {
    private int id;
    /**
     * 本次房间更新中新加入，不参与解析。
     */
    private transient boolean newAdd;

    public int getUserID() {
        return id;
    }

    public boolean isNewAdd() {
        return newAdd;
    }

    public void setNewAdd(boolean newAdd) {
        this.newAdd = newAdd;
    }
}
