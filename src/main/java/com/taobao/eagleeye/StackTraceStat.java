package com.taobao.eagleeye;

import java.util.HashMap;
import java.util.Map;

/**
 * 记录栈帧插桩后的聚合结果
 */
class StackTraceStat {
    /**
     * 类名
     */
    @JSONDumpField(name = "cn")
    private String className;

    /**
     * 方法名
     */
    @JSONDumpField(name = "mn")
    private String methodName;

    /**
     * 行号
     */
    @JSONDumpField(name = "ln")
    private int lineNumber;

    /**
     * 此 stackTrace 所属的线程 id
     */
    @JSONDumpField(name = "tid")
    private Long threadId;

    /**
     * 此 stackTrace 所属的线程名
     */
    @JSONDumpField(name = "tn")
    private String threadName;

    /**
     * 此栈帧处于 RUNNABLE 状态下的耗时
     */
    @JSONDumpField(name = "rt")
    private long runnableTime = 0L;

    /**
     * 此栈帧处于 WAITING/TIMED_WAITING/BLOCKED 状态下的耗时
     */
    @JSONDumpField(name = "bt")
    private long blockedTime = 0L;

    /**
     * 其余情况的耗时
     */
    @JSONDumpField(name = "ot")
    private long otherTime = 0L;

    /**
     * parent stackTraceStat id
     */
    @JSONDumpField(name = "pid")
    private int parentId;

    /**
     * 自下往上轮询的索引
     */
    @JSONDumpField(name = "cid")
    private int currentId;

    /**
     * 方法栈帧的唯一标识 使用 类名+方法名
     */
    private final transient String name;

    /**
     * 插桩间隔的毫秒数
     */
    private transient int intervalMills;

    /**
     * children stackTraceStat map
     */
    private transient Map<String, StackTraceStat> children;

    /**
     * 此栈帧被采样到的次数
     */
    private int count;

    /**
     * 按名称聚合采样次数的 StackTraceStat 的构造器，名称即栈帧，记为方法名
     *
     * @param name 方法栈帧的唯一标识
     */
    public StackTraceStat(String name) {
        this.name = name;
        this.methodName = name;
        this.lineNumber = -1;
    }



    /**
     * 顶级方法使用的 StackTraceStat 的构造器
     *
     * @param intervalMills 插桩间隔的毫秒数
     * @param name          方法栈帧的唯一标识
     */
    public StackTraceStat(int intervalMills, String name) {
        this.intervalMills = intervalMills;
        this.name = name;
        this.lineNumber = -1;
    }

    /**
     * 非顶级方法使用的 StackTraceStat 的构造器
     *
     * @param intervalMills 插桩间隔的毫秒数
     * @param name          方法栈帧的唯一标识
     * @param className     类名
     * @param methodName    方法名
     * @param lineNumber    行号
     */
    public StackTraceStat(int intervalMills, String name, String className, String methodName, int lineNumber) {
        this.intervalMills = intervalMills;
        this.name = name;
        this.className = className;
        this.methodName = methodName;
        this.lineNumber = lineNumber;
    }

    /**
     * 反序列化时使用的 StackTraceStat 的构造器（只适合没有 children 的对象）
     *
     * @param runnableTime 栈帧处于 RUNNABLE 状态下的耗时
     * @param blockedTime  栈帧处于 WAITING/TIMED_WAITING/BLOCKED 状态下的耗时
     * @param otherTime    栈帧处于其他状态是的耗时
     * @param name         构造对象使用的名称
     */
    public StackTraceStat(long runnableTime, long blockedTime, long otherTime, String name) {
        this.runnableTime = runnableTime;
        this.blockedTime = blockedTime;
        this.otherTime = otherTime;
        this.name = name;
    }

    /**
     * 获取 StackTraceStat 的名称
     *
     * @return StackTraceStat 的名称
     */
    public String getName() {
        return name;
    }

    /**
     * 获取 StackTraceStat 的父索引
     *
     * @return 父索引
     */
    public int getParentId() {
        return parentId;
    }

    /**
     * 设置 StackTraceStat 的父索引
     *
     * @param parentId StackTraceStat 的父索引
     */
    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    /**
     * 获取栈帧的自下往上索引
     *
     * @return 栈帧的自下往上索引
     */
    public int getCurrentId() {
        return currentId;
    }

    /**
     * 设置栈帧的自下往上索引
     *
     * @param currentId 栈帧的自下往上索引
     */
    public void setCurrentId(int currentId) {
        this.currentId = currentId;
    }

    /**
     * 获取并增加栈帧在 RUNNABLE 状态下的耗时
     *
     * @return 栈帧在 RUNNABLE 状态下的新耗时
     */
    public long increaseRunnableTime() {
        return runnableTime += intervalMills;
    }

    /**
     * 获取并增加栈帧在 WAITING/TIMED_WAITING/BLOCKED 状态下的耗时
     *
     * @return 栈帧在 WAITING/TIMED_WAITING/BLOCKED 状态下的新耗时
     */
    public long increaseBlockedTime() {
        return blockedTime += intervalMills;
    }

    /**
     * 获取并增加栈帧在其他状态时的耗时
     *
     * @return 栈帧在其他状态时的新耗时
     */
    public long increaseOtherTime() {
        return otherTime += intervalMills;
    }

    /**
     * 获取栈帧在三种状态下的总耗时
     *
     * @return 栈帧在三种状态下的总耗时
     */
    public long getAllTime() {
        return runnableTime + blockedTime + otherTime;
    }

    /**
     * 添加或创建 children stackTraceStat
     *
     * @param intervalMills 插桩间隔的毫秒数
     * @param name          方法栈帧的唯一标识
     * @param className     类名
     * @param methodName    方法名
     * @param lineNumber    行号
     * @return 获取到 child stack trace stat
     */
    public StackTraceStat addOrCreateChild(int intervalMills, String name, String className, String methodName, int lineNumber) {
        Map<String, StackTraceStat> children = getChildren();
        StackTraceStat stat = children.get(name);
        if (stat == null) {
            stat = new StackTraceStat(intervalMills, name, className, methodName, lineNumber);
            children.put(name, stat);
        }
        return stat;
    }

    /**
     * 获取所有的 children StackTraceStat
     *
     * @return children Map 结构
     */
    Map<String, StackTraceStat> getChildren() {
        Map<String, StackTraceStat> children = this.children;
        if (children == null) {
            children = new HashMap<String, StackTraceStat>(2);
            this.children = children;
        }
        return children;
    }

    /**
     * 获取 children Map 结构，没有初始化则为 null
     *
     * @return children Map 结构
     */
    public Map<String, StackTraceStat> children() {
        return children;
    }

    /**
     * 清空 children 对象，用于减少不必要的内存使用
     */
    public void resetChildren() {
        this.children = null;
    }

    /**
     * 添加或创建按名称聚合的 children stackTraceStat
     *
     * @param name 方法栈帧的唯一标识
     * @return 获取到 child stack trace stat
     */
    public StackTraceStat addOrCreateChild(String name) {
        Map<String, StackTraceStat> children = getChildren();
        StackTraceStat stat = children.get(name);
        if (stat == null) {
            stat = new StackTraceStat(name);
            children.put(name, stat);
        }
        return stat;
    }

    public void increaseCount() {
        count++;
    }

    public int getCount() {
        return count;
    }
}
