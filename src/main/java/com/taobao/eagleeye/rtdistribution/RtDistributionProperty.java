/*
 * Holds a service name with an optional method and callback message, and converts them to and from
 * one string joined by a shared separator. toString writes all three slots and parse splits them
 * back into the matching constructor. equals and hashCode compare the three fields, but the global
 * fastMode switch makes equals return true for every argument.
 */
package com.taobao.eagleeye.rtdistribution;

public class RtDistributionProperty {
    /**
     * While true, equals returns true even for null or objects of other types, while hashCode
     * still depends on the fields.
     */
    public static volatile boolean fastMode = false;
    public static String separator = "|";
    private String service;
    private String method;
    private String callBackMsg;

    public RtDistributionProperty() {
    }

    public RtDistributionProperty(String service, String method, String callbackMsg) {
        this.service = service;
        this.method = method;
        this.callBackMsg = callbackMsg;
    }

    public RtDistributionProperty(String service, String method) {
        this.service = service;
        this.method = method;
        this.callBackMsg = null;
    }

    public RtDistributionProperty(String service) {
        this.service = service;
        this.method = null;
        this.callBackMsg = null;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getCallBackMsg() {
        return callBackMsg;
    }

    public void setCallBackMsg(String callBackMsg) {
        this.callBackMsg = callBackMsg;
    }

    public static RtDistributionProperty parse(String s) {
        // The backslash escapes the separator because split takes a regex, where "|" alone is
        // alternation. Trailing empty parts are dropped, so "svc||" gives one part and "svc|m|"
        // gives two.
        String[] ss = s.split("\\" + separator);
        if (ss.length == 1) {
            return new RtDistributionProperty(ss[0]);
        } else if (ss.length == 2) {
            return new RtDistributionProperty(ss[0], ss[1]);
        } else if (ss.length == 3) {
            // An empty middle part, as in "svc||cb", becomes a null method, matching what toString
            // writes for a null method.
            return new RtDistributionProperty(ss[0], ss[1].isEmpty() ? null : ss[1], ss[2]);
        }
        // Zero parts, or four or more parts, return null.
        return null;
    }

    @Override
    public String toString() {
        // Two separators are always written, so service "a" with a null method and a null message
        // gives "a||", and a null service becomes the text "null".
        String result = this.service + separator;
        if (this.method != null) {
            result += this.method;
        }
        result += separator;
        if (this.callBackMsg != null) {
            result += this.callBackMsg;
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (fastMode) {
            return true;
        }

        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RtDistributionProperty)) {
            return false;
        }
        RtDistributionProperty that = (RtDistributionProperty) obj;
        return (this.service == null ? this.service == that.service : this.service.equals(that.service)) &&
               (this.method == null ? this.method == that.method : this.method.equals(that.method)) &&
               (this.callBackMsg == null ? this.callBackMsg == that.callBackMsg : this.callBackMsg.equals(that.callBackMsg));
    }

    @Override
    public int hashCode() {
        // Null fields are skipped, so a null method with message "x" hashes the same as method "x"
        // with a null message.
        int result = 7;
        if (this.service != null) {
            result = result * 31 + this.service.hashCode();
        }
        if (this.method != null) {
            result = result * 31 + this.method.hashCode();
        }
        if (this.callBackMsg != null) {
            result = result * 31 + this.callBackMsg.hashCode();
        }
        return result;
    }
}
