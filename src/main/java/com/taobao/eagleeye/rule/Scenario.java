/*
 * Settings for one named scenario: a sub-name, a time-to-live counter and a set of boolean
 * switches (downward, self, stat, dump, force, sourceDetail, temporary). The ttl counts down
 * through decreaseTTL, which stops at zero.
 */
package com.taobao.eagleeye.rule;

public class Scenario {
    private boolean temporary;
    private String name;
    private String subName;
    private boolean downward;
    private int ttl;
    private boolean self;
    private boolean stat;
    private boolean dump;
    private boolean force;
    private boolean sourceDetail;

    /**
     * Leaves every flag false, names null and ttl 0.
     */
    public Scenario() {
    }

    /**
     * Leaves the scenario non-temporary; neither constructor sets sourceDetail, so it stays false
     * until setSourceDetail is called.
     */
    public Scenario(String name, String subName, boolean downward, int ttl, boolean self, boolean stat, boolean dump, boolean force) {
        this.temporary=false;
        this.name = name;
        this.subName = subName;
        this.downward= downward;
        this.ttl = ttl;
        this.self = self;
        this.stat = stat;
        this.dump = dump;
        this.force = force;
    }

    /**
     * Same as the constructor above but lets the caller choose temporary.
     */
    public Scenario(boolean temporary, String name, String subName, boolean downward, int ttl, boolean self, boolean stat, boolean dump, boolean force) {
        this.temporary = temporary;
        this.name = name;
        this.subName = subName;
        this.downward= downward;
        this.ttl = ttl;
        this.self = self;
        this.stat = stat;
        this.dump = dump;
        this.force = force;
    }

    /**
     * Counts down by one but never below zero: ttl 2 becomes 1, then 0, and further calls leave it
     * at 0. A negative ttl from setTtl or a constructor is left unchanged.
     */
    public void decreaseTTL() {
        if(ttl > 0) {
            ttl--;
        }
    }

    public boolean isTemporary() {
        return temporary;
    }

    public void setTemporary(boolean temporary) {
        this.temporary = temporary;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSubName() {
        return subName;
    }

    public void setSubName(String subName) {
        this.subName = subName;
    }

    public boolean isDownward() {
        return downward;
    }

    public void setDownward(boolean downward) {
        this.downward = downward;
    }

    public int getTtl() {
        return ttl;
    }

    /**
     * Accepts any value, including negatives, which decreaseTTL will not move.
     */
    public void setTtl(int ttl) {
        this.ttl = ttl;
    }

    public boolean isSelf() {
        return self;
    }

    public void setSelf(boolean self) {
        this.self = self;
    }

    public boolean isStat() {
        return stat;
    }

    public void setStat(boolean stat) {
        this.stat = stat;
    }

    public boolean isDump() {
        return dump;
    }

    public void setDump(boolean dump) {
        this.dump = dump;
    }

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public boolean isSourceDetail() {
        return sourceDetail;
    }

    public void setSourceDetail(boolean sourceDetail) {
        this.sourceDetail = sourceDetail;
    }
}
