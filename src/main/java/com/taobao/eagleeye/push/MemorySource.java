/*
 * Builds one JSON snapshot of system and jvm gauges plus per-middleware call counts and response
 * times, then sends it as an HTTP request over an already connected channel and reads back the
 * reply. sendMessage drives the flow: getMetricData serializes the map, an inherited header sized
 * to the body is written, write pushes the body through a shared direct buffer in chunks, and read
 * parses the response headers for Content-Length before reading that many characters. write and
 * read are synchronized because the buffer is instance state reused on each call.
 */
package com.taobao.eagleeye.push;

import com.alibaba.fastjson.JSON;
import com.alibaba.metrics.FastCompass;
import com.alibaba.metrics.Gauge;
import com.alibaba.metrics.IMetricManager;
import com.alibaba.metrics.MetricFilter;
import com.alibaba.metrics.MetricManager;
import com.alibaba.metrics.MetricName;
import com.taobao.eagleeye.EagleEye;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;

public class MemorySource extends MessageSource {
    /**
     * Limit in milliseconds used both for the body write loop and as the socket read timeout while
     * waiting for the response.
     */
    public static final int TIMEOUT = 3000;
    IMetricManager metricManager = MetricManager.getIMetricManager();
    private final Map<String, String> jvmMetric2Label = new HashMap<String, String>() {
        {
            put("jvm.gc.copy.count", "GcSerialCount");
            put("jvm.gc.copy.time", "GcSerialTime");
            put("jvm.gc.marksweepcompact.count", "GCMarkSweepCompactCount");
            put("jvm.gc.marksweepcompact.time", "GCMarkSweepCompactTime");
            put("jvm.gc.ps_scavenge.count", "GcPsScavengeCount");
            put("jvm.gc.ps_scavenge.time", "GcPsScavengeTime");
            put("jvm.gc.ps_marksweep.count", "GcPsMarkSweepCount");
            put("jvm.gc.ps_marksweep.time", "GcPsMarkSweepTime");
            put("jvm.gc.parnew.count", "GcParNewCount");
            put("jvm.gc.parnew.time", "GcParNewTime");
            put("jvm.gc.concurrentmarksweep.count", "GcConMarkSweepCount");
            put("jvm.gc.concurrentmarksweep.time", "GcConMarkSweepTime");
            put("jvm.gc.g1_young_generation.count", "GcG1YoungGenCount");
            put("jvm.gc.g1_young_generation.time", "GcG1YoungGenTime");
            put("jvm.gc.g1_old_generation.count", "GcG1OldGenCount");
            put("jvm.gc.g1_old_generation.time", "GcG1OldGenTime");
            put("jvm.class_load.loaded", "ClassLoadLoaded");
            put("jvm.class_load.unloaded", "ClassLoadUnLoaded");
            put("jvm.mem.total.committed", "MemTotalCommitted");
            put("jvm.mem.total.init", "MemTotalInit");
            put("jvm.mem.total.max", "MemTotalMax");
            put("jvm.mem.total.used", "MemTotalUsed");
            put("jvm.mem.heap.committed", "MemHeapCommitted");
            put("jvm.mem.heap.init", "MemHeapInit");
            put("jvm.mem.heap.max", "MemHeapMax");
            put("jvm.mem.heap.used", "MemHeapUsed");
            put("jvm.mem.heap.usage", "MemHeapUsage");
            put("jvm.mem.non_heap.committed", "MemNonHeapCommitted");
            put("jvm.mem.non_heap.init", "MemNonHeapInit");
            put("jvm.mem.non_heap.max", "MemNonHeapMax");
            put("jvm.mem.non_heap.used", "MemNonHeapUsed");
            put("jvm.mem.non_heap.usage", "MemNonHeapUsage");
            put("jvm.file_descriptor.open_ratio", "FileDescOpenRatio");
            put("jvm.buffer_pool.mapped.count", "BufferMappedCount");
            put("jvm.buffer_pool.mapped.capacity", "BufferMappedCapacity");
            put("jvm.buffer_pool.mapped.used", "BufferMappedUsed");
            put("jvm.buffer_pool.direct.count", "BufferDirectCount");
            put("jvm.buffer_pool.direct.used", "BufferDirectUsed");
            put("jvm.buffer_pool.direct.capacity", "BufferDirectCapacity");
            put("jvm.thread.blocked.count", "ThreadBlockedCount");
            put("jvm.thread.count", "ThreadCount");
            put("jvm.thread.deamon.count", "ThreadDeamonCount");
            put("jvm.thread.new.count", "ThreadNewCount");
            put("jvm.thread.deadlock.count", "ThreadDeadLockCount");
            put("jvm.thread.runnable.count", "ThreadRunnableCount");
            put("jvm.thread.terminated.count", "ThreadTerminatedCount");
            put("jvm.thread.timed_waiting.count", "ThreadTimedWaitCount");
            put("jvm.thread.waiting.count", "ThreadWaitCount");

            put("jvm.mem.pools.metaspace.used", "MemPoolsMetaSpaceUsed");
            put("jvm.mem.pools.compressed_class_space.used", "MemPoolsCompressedClassSpaceUsed");
            put("jvm.mem.pools.code_cache.used", "MemPoolsCodeCacheUsed");

            put("jvm.mem.pools.par_eden_space.used", "MemPoolsParEdenSpaceUsed");
            put("jvm.mem.pools.cms_old_gen.used", "MemPoolsCmsOldGenUsed");
            put("jvm.mem.pools.par_survivor_space.used", "MemPoolsParSurvivorSpaceUsed");

            put("jvm.mem.pools.eden_space.used", "MemPoolsEdenSpaceUsed");
            put("jvm.mem.pools.tenured_gen.used", "MemPoolsTenuredGenUsed");
            put("jvm.mem.pools.survivor_space.used", "MemPoolsSurvivorSpaceUsed");

            put("jvm.mem.pools.ps_eden_space.used", "MemPoolsPSEdenSpaceUsed");
            put("jvm.mem.pools.ps_old_gen.used", "MemPoolsPSOldGenUsed");
            put("jvm.mem.pools.ps_survivor_space.used", "MemPoolsPSSurvivorSpaceUsed");

            put("jvm.mem.pools.par_eden_space.used", "MemPoolsParEdenSpaceUsed");
            put("jvm.mem.pools.cms_old_gen.used", "MemPoolsCMSOldGenUsed");
            put("jvm.mem.pools.par_survivor_space.used", "MemPoolsParSurvivorSpaceUsed");

            put("jvm.mem.pools.g1_eden_space.used", "MemPoolsG1EdenSpaceUsed");
            put("jvm.mem.pools.g1_old_gen.used", "MemPoolsG1OldGenUsed");
            put("jvm.mem.pools.g1_survivor_space.used", "MemPoolsG1SurvivorSpaceUsed");
        }
    };

    private final Map<String, String> sysMetric2Label = new HashMap<String, String>() {{
        put("system.cpu.idle", "SystemCpuIdle");
        put("system.cpu.system", "SystemCpuSystem");
        put("system.cpu.user", "SystemCpuUser");
        put("system.cpu.iowait", "SystemCpuIOWait");
        put("system.load.1min", "SystemLoad");
        put("system.disk.partition.total", "SystemDiskTotal");
        put("system.disk.partition.free", "SystemDiskFree");
        put("system.disk.partition.used_ratio", "SystemDiskUsedRatio");
        put("system.mem.free", "SystemMemFree");
        put("system.mem.total", "SystemMemTotal");
        put("system.mem.used", "SystemMemUsed");
        put("system.mem.buffers", "SystemMemBuffers");
        put("system.mem.cached", "SystemMemCached");
        put("system.mem.swap.free", "SystemMemSwapFree");
        put("system.mem.swap.total", "SystemMemSwapTotal");
        put("system.net.in.bytes", "SystemNetInBytes");
        put("system.net.in.errs", "SystemNetInErrs");
        put("system.net.in.packets", "SystemNetInPackets");
        put("system.net.out.bytes", "SystemNetOutBytes");
        put("system.net.out.errs", "SystemNetOutErrs");
        put("system.net.out.packets", "SystemNetOutPackets");
    }};

    /**
     * Each key is a middleware metric name and each value the group passed to getFastCompass;
     * several names share one group, so the map must be keyed by name rather than by group.
     */
    private final Map<MetricName, String> middlewareLabel = new HashMap<MetricName, String>() {{
        put(new MetricName("middleware.hsf.provider"), "hsf");
        put(new MetricName("middleware.hsf.consumer"), "hsf");
        put(new MetricName("middleware.tomcat.http.request"), "tomcat");
        put(new MetricName("middleware.tair.read"), "tair");
        put(new MetricName("middleware.tair.write"), "tair");
        put(new MetricName("middleware.tddl.read"), "tddl");
        put(new MetricName("middleware.tddl.write"), "tddl");
        put(new MetricName("middleware.metaq-clnt.receive"), "metaq");
        put(new MetricName("middleware.metaq-clnt.send"), "metaq");
        put(new MetricName("middleware.notify.send"), "notify");
        put(new MetricName("middleware.notify.receive"), "notify");
    }};

    //指定通道, 循环写数据
    private static final int BUFFER_SIZE = 8192;

    /**
     * Allocated once per instance and cleared after every chunk, so it is empty between calls; its
     * capacity bounds each socket write to 8192 bytes.
     */
    private ByteBuffer writeByteBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE);

    public MemorySource(String host, int port, String urlPath, String filePath) {
        this.host = host;
        this.port = port;
        this.urlPath = urlPath;
        this.filePath = filePath;
    }

    @Override
    public long sendMessage(SocketChannel sc) {
        // The payload is built fresh on every send, so each request carries the gauge values and
        // compass buckets current at this moment.
        byte[] b = getMetricData();

        // The header is sized from the byte length of the serialized body, so it has to be built
        // after getMetricData.
        ByteBuffer httpHeader = this.createHttpHeader(b.length);

        //send http head
        try {
            // A failed header write is logged but does not stop the send; the body is still
            // attempted.
            sc.write(httpHeader);
        } catch (Throwable e1) {
            EagleEye.selfLog("send message head error!", e1);
        }

        //send http body
        long num = 0;
        try {
            num = write(sc, b, 0, b.length, TIMEOUT);
        } catch (Throwable e) {
            EagleEye.selfLog("send message body error!", e);
            // On a body failure the response is not read and the returned count is zero, since num
            // is only assigned when write returns normally.
            return num;
        }
        String result = "";
        long startTime = System.currentTimeMillis();

        try {
            // Reading waits up to TIMEOUT for the reply; any failure here, such as a non-numeric
            // Content-Length, is only logged with the start and end times, and the body byte count
            // is still returned.
            result = read(sc, TIMEOUT);
        } catch (Throwable e) {
            EagleEye.selfLog("read response body error0!StartTime is " + startTime
                    + ",currentTime is " + System.currentTimeMillis());
        }

        return num;
    }

    /**
     * 从指定位置开始输出
     *
     * @param sc
     * @param b
     * @param bytesStart
     * @param length
     * @param timeout
     * @return
     * @throws IOException
     */
    public synchronized long write(SocketChannel sc, byte[] b, int bytesStart, int length, int timeout) throws IOException {
        // A null array writes nothing and returns 0 without touching the buffer.
        if (b == null) {
            return 0;
        }

        // Clamps length so the copy never runs past the end of b; for a 100-byte array with
        // bytesStart 40 and length 80, length becomes 60.
        if (length > b.length - bytesStart) {
            length = b.length - bytesStart;
        }
        //可存放的数据
        int bufferRemaining = writeByteBuffer.remaining();
        //需要存放的数据
        int bytesRemaining = length;
        long startTime = System.currentTimeMillis();

        // Each pass copies at most one buffer's worth from bytesStart, writes it, and advances
        // only by what the channel accepted; for 20000 bytes from offset 0 with full writes that
        // is 8192, 8192, then 3616, returning 20000.
        while (bytesRemaining > 0) {
            try {
                // Pauses 1 ms before every chunk; an interrupt ends the loop early and returns the
                // offset reached so far.
                Thread.sleep(1l);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt(); // keep the cancellation for the caller
                break;
            }
            long currentTime = System.currentTimeMillis();

            // Once the elapsed time passes timeout the loop stops and the buffer is reset, so a
            // later call starts from an empty buffer.
            if (currentTime - startTime > timeout) {
                writeByteBuffer.clear();

                break;
            }
            if (bufferRemaining < bytesRemaining) {
                writeByteBuffer.put(b, bytesStart, bufferRemaining);
            } else {
                writeByteBuffer.put(b, bytesStart, bytesRemaining);
            }
            writeByteBuffer.flip();

            int writeBytes = sc.write(writeByteBuffer);

            bytesRemaining -= writeBytes;

            // Clearing discards any bytes the channel did not take; they are copied again on the
            // next pass because bytesStart only moved by writeBytes.
            writeByteBuffer.clear();

            bufferRemaining = writeByteBuffer.remaining();

            bytesStart += writeBytes;
        }

        // The result is the end offset, bytesStart plus bytes written, which equals the number
        // written only when the caller starts at 0, as sendMessage does.
        return bytesStart;
    }

    /**
     * 读取返回数据
     *
     * @param sc
     * @param timeout
     * @return
     * @throws IOException
     */
    public synchronized String read(SocketChannel sc, int timeout) throws IOException {
        StringBuilder sb = new StringBuilder();
        // The socket read timeout makes each blocking read on the stream fail after timeout ms of
        // silence instead of waiting forever.
        sc.socket().setSoTimeout(timeout);
        //直接阻塞读
        BufferedReader in =
                new BufferedReader(new InputStreamReader(sc.socket().getInputStream()));

        String line = null;
        int contentLength = 0;
        // Scans the status and header lines up to the empty line that ends the header block,
        // keeping the last Content-Length seen.
        while ((line = in.readLine()) != null) {
            int contentLengthIndex = line.indexOf("Content-Length");
            if (contentLengthIndex > -1) {
                // Takes everything after the first 16 characters, which assumes the line begins
                // with "Content-Length: "; for "Content-Length: 42" that yields 42, while other
                // layouts may misread the number or make parseInt throw.
                String size = line.substring(16, line.length());
                contentLength = Integer.parseInt(size);
            }

            if ("".equals(line)) {
                break;
            }
        }

        // A negative length is treated as no body.
        if (contentLength < 0) {
            contentLength = 0;
        }

        // The char buffer is capped at 8192, so large bodies are read in several passes, and a
        // zero length allocates an empty array and skips the loop.
        char cbuf[] = new char[Math.min(contentLength, BUFFER_SIZE)];
        int remaining = contentLength;
        while (remaining > 0) {
            int readChars = in.read(cbuf, 0, Math.min(remaining, cbuf.length));
            // End of stream before Content-Length characters arrive ends the read with whatever
            // was collected.
            if (readChars < 0) {
                break;
            }
            sb.append(cbuf, 0, readChars);
            remaining -= readChars;
        }

        return sb.toString();
    }

    /**
     * Holds nothing to release; the channel passed to sendMessage is not kept here.
     */
    @Override
    public void close() {

    }

    //汇总system、jvm及中间件指标，序列化为JSON
    private byte[] getMetricData() {
        //map存放最后要上传的所有metric数据
        Map<String, Object> result = new HashMap<String, Object>();
        //存放所有的system指标key值
        SortedMap<MetricName, Gauge> systemMap = metricManager.getGauges("system", MetricFilter.ALL);
        //遍历存放所有的system指标数据
        if (systemMap != null && systemMap.size() > 0) {
            // Every gauge in the system group is evaluated now and stored under its plain key; a
            // jvm key equal to a system key would overwrite it below, since both share one
            // HashMap.
            for (Map.Entry<MetricName, Gauge> entry : systemMap.entrySet()) {
                MetricName metricName = entry.getKey();
                Gauge gauge = entry.getValue();
                Object value = gauge.getValue();
                result.put(metricName.getKey(), value);
            }
        }
        //存放所有的jvm指标key值
        SortedMap<MetricName, Gauge> jvmMap = metricManager.getGauges("jvm", MetricFilter.ALL);
        //遍历存放所有的jvm指标数据
        if (jvmMap != null && jvmMap.size() > 0) {
            for (Map.Entry<MetricName, Gauge> entry : jvmMap.entrySet()) {
                MetricName metricName = entry.getKey();
                Gauge gauge = entry.getValue();
                Object value = gauge.getValue();
                result.put(metricName.getKey(), value);
            }
        }
        // For each middleware metric, reads one 5-second bucket from its FastCompass and emits
        // five totals under the metric key with suffixes.
        for (Map.Entry<MetricName, String> entry : middlewareLabel.entrySet()) {
            String group = entry.getValue();
            MetricName metricName = entry.getKey();

            FastCompass fastCompass = metricManager.getFastCompass(group, metricName);
            // Rounds now down to a 5-second boundary and steps back two buckets, so a finished
            // bucket is read; at 1,234,567 ms that is 1,230,000 - 10,000 = 1,220,000.
            long startTime = System.currentTimeMillis() / 5000 * 5000 - 5000 * 2;

            Map<String, Map<Long, Long>> countAndRtPerCategory = fastCompass.getCountAndRtPerCategory(startTime);
            long totalCount = 0, totalRt = 0, successCount = 0, hitCount = 0, errorCount = 0;
            // Each category maps bucket start times to a packed long; a missing category or bucket
            // leaves its count and time at zero.
            Map<Long, Long> hits = countAndRtPerCategory.get("hit");
            Map<Long, Long> successes = countAndRtPerCategory.get("success");
            Map<Long, Long> errors = countAndRtPerCategory.get("error");

            if (hits != null) {
                Long hitNum = hits.get(startTime);

                if (hitNum != null) {
                    hitCount = getFastCompassCount(hitNum);
                    totalCount += hitCount;
                    totalRt += getFastCompassRt(hitNum);
                }
            }

            if (successes != null) {
                Long successNum = successes.get(startTime);

                if (successNum != null) {
                    successCount = getFastCompassCount(successNum);
                    totalCount += successCount;
                    totalRt += getFastCompassRt(successNum);
                }
            }

            if (errors != null) {
                Long errorNum = errors.get(startTime);

                if (errorNum != null) {
                    errorCount = getFastCompassCount(errorNum);
                    totalCount += errorCount;
                    totalRt += getFastCompassRt(errorNum);
                }
            }
            // Added after the totals are summed, so success_bucket_count includes hits while
            // bucket_count counts each hit once; with 2 hits, 5 successes and 1 error the total is
            // 8, success 7 and error 1.
            successCount += hitCount;
            result.put(metricName.getKey() + ".bucket_count", totalCount);
            result.put(metricName.getKey() + ".bucket_sum", totalRt);
            result.put(metricName.getKey() + ".hit_bucket_count", hitCount);
            result.put(metricName.getKey() + ".success_bucket_count", successCount);
            result.put(metricName.getKey() + ".error_bucket_count", errorCount);
        }

        // Serializes the flat map to JSON bytes with fastjson; these bytes are both the body and
        // the length given to the header.
        return JSON.toJSONBytes(result);
    }

    /**
     * A packed compass value keeps the count in the bits above bit 37 and the response time in the
     * low 38 bits; for (3 << 38) | 120 the count is 3 and the time 120.
     */
    private static final int FASTCOMPASS_COUNT_OFFSET = 38;

    private long getFastCompassCount(long num) {
        return num >> FASTCOMPASS_COUNT_OFFSET;
    }

    /**
     * 0x3fffffffff is 38 one-bits, exactly the bits getFastCompassCount shifts away.
     */
    private static final long FASTCOMPASS_MASK = 0x3fffffffffL;

    private long getFastCompassRt(long num) {
        return num & FASTCOMPASS_MASK;
    }

    /**
     * Needs no setup and always reports success.
     */
    @Override
    public boolean init() {
        return true;
    }
}
