/*
 * Describes one rule: a condition string, which call phases it applies to, and an ordered list of
 * action strings. EagleEyeInterceptor.addRule reads the three phase flags to decide which phases
 * the interceptor needs.
 */
package com.taobao.eagleeye.rule;

import java.util.ArrayList;
import java.util.List;

public class Rule {
    private String condition;
    private boolean beforeExec;
    private boolean afterExec;
    private boolean afterException;
    private List<String> actions;

    public Rule() {
    }

    public Rule(String condition, boolean beforeExec, boolean afterExec, boolean afterException, String... actions) {
        this.condition = condition;

        // Copies the varargs into a fresh list, so later changes to the caller's array do not
        // reach the rule; a null array throws NullPointerException in the loop.
        this.actions = new ArrayList<String>();
        for (String one : actions) {
            this.actions.add(one);
        }

        this.beforeExec = beforeExec;
        this.afterExec = afterExec;
        this.afterException = afterException;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public boolean isBeforeExec() {
        return beforeExec;
    }

    public void setBeforeExec(boolean beforeExec) {
        this.beforeExec = beforeExec;
    }

    public boolean isAfterExec() {
        return afterExec;
    }

    public void setAfterExec(boolean afterExec) {
        this.afterExec = afterExec;
    }

    public boolean isAfterException() {
        return afterException;
    }

    public void setAfterException(boolean afterException) {
        this.afterException = afterException;
    }

    public List<String> getActions() {
        return actions;
    }

    public void setActions(List<String> actions) {
        this.actions = actions;
    }

    public void addAction(String action) {
        // The no-argument constructor leaves actions null, so the list is created on first add.
        if (actions == null) {
            actions = new ArrayList<String>();
        }

        actions.add(action);
    }
}
