/*
 * Replacement for the metrics library's MetricName: a dotted key with tags and a level. Two names are the same
 * when key and tags are.
 */
package com.alibaba.metrics;

import java.util.Map;
import java.util.TreeMap;

public class MetricName implements Comparable<MetricName> {
    private final String key;
    private final Map<String, String> tags;
    private final MetricLevel level;

    public MetricName(String key) {
        this(key, null, MetricLevel.NORMAL);
    }

    public MetricName(String key, MetricLevel level) {
        this(key, null, level);
    }

    public MetricName(String key, Map<String, String> tags, MetricLevel level) {
        this.key = key;
        this.tags = tags == null ? new TreeMap<String, String>() : new TreeMap<String, String>(tags);
        this.level = level;
    }

    /**
     * @return the name of the parts joined by dots
     */
    public static MetricName build(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part != null && !part.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append('.');
                }
                sb.append(part);
            }
        }
        return new MetricName(sb.toString());
    }

    /**
     * @return this name with the tags of the pairs (tag, value, tag, value, ...) added
     */
    public MetricName tagged(String... pairs) {
        Map<String, String> newTags = new TreeMap<String, String>(tags);
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            newTags.put(pairs[i], pairs[i + 1]);
        }
        return new MetricName(key, newTags, level);
    }

    public MetricName level(MetricLevel level) {
        return new MetricName(key, tags, level);
    }

    public String getKey() {
        return key;
    }

    public MetricLevel getMetricLevel() {
        return level;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MetricName && key.equals(((MetricName) o).key) && tags.equals(((MetricName) o).tags);
    }

    @Override
    public int hashCode() {
        return key.hashCode() * 31 + tags.hashCode();
    }

    @Override
    public int compareTo(MetricName o) {
        int c = key.compareTo(o.key);
        return c != 0 ? c : tags.toString().compareTo(o.tags.toString());
    }

    @Override
    public String toString() {
        return key + (tags.isEmpty() ? "" : tags.toString()) + "[" + level + "]";
    }
}
