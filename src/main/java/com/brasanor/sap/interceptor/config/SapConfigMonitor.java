/*
 * Tallies configuration refresh attempts in atomic counters and timestamps, and turns them into a
 * read-only stats snapshot and a three-level health status. A caller marks each attempt with
 * recordRefreshStart and then reports its outcome through recordRefreshSuccess or
 * recordRefreshFailure. The rates and the average divide by the start count, so they only add up
 * when every start is followed by one outcome call. Each field is an independent atomic, so a
 * snapshot taken while refreshes are being recorded may mix values from slightly different
 * moments. resetStats returns everything to the never-refreshed state.
 */
package com.brasanor.sap.interceptor.config;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * SAP配置监控器
 * 提供配置刷新监控、性能统计、健康检查等功能
 */
@Component
public class SapConfigMonitor {

    private static final Logger log = LoggerFactory.getLogger(SapConfigMonitor.class);

    // 刷新统计
    private final AtomicLong totalRefreshCount = new AtomicLong(0);
    private final AtomicLong successRefreshCount = new AtomicLong(0);
    private final AtomicLong failedRefreshCount = new AtomicLong(0);
    /**
     * Sum of the durations passed to both the success and the failure calls, in milliseconds, and
     * the numerator of the average refresh time.
     */
    private final AtomicLong totalRefreshTime = new AtomicLong(0);
    
    // 最后刷新时间
    private final AtomicReference<LocalDateTime> lastRefreshTime = new AtomicReference<>();
    private final AtomicReference<LocalDateTime> lastSuccessTime = new AtomicReference<>();
    private final AtomicReference<LocalDateTime> lastFailedTime = new AtomicReference<>();
    
    // 错误信息
    private final AtomicReference<String> lastError = new AtomicReference<>();

    /**
     * 记录刷新开始
     */
    public void recordRefreshStart() {
        // Counted at the start rather than on completion, so an attempt still in progress already
        // raises the total but neither outcome count.
        totalRefreshCount.incrementAndGet();
        lastRefreshTime.set(LocalDateTime.now());
    }

    /**
     * 记录刷新成功
     */
    public void recordRefreshSuccess(long durationMs) {
        successRefreshCount.incrementAndGet();
        lastSuccessTime.set(LocalDateTime.now());
        totalRefreshTime.addAndGet(durationMs);
        // Clearing the error here is what lets getHealthStatus drop from WARNING back to HEALTHY
        // once a refresh succeeds after a failure.
        lastError.set(null);
        
        log.info("配置刷新成功，耗时: {}ms", durationMs);
    }

    /**
     * 记录刷新失败
     */
    public void recordRefreshFailure(String error, long durationMs) {
        failedRefreshCount.incrementAndGet();
        lastFailedTime.set(LocalDateTime.now());
        // Failed attempts also add their duration, so the average covers both outcomes.
        totalRefreshTime.addAndGet(durationMs);
        lastError.set(error);
        
        log.error("配置刷新失败，耗时: {}ms，错误: {}", durationMs, error);
    }

    /**
     * 获取刷新统计
     */
    public RefreshStats getRefreshStats() {
        long total = totalRefreshCount.get();
        long success = successRefreshCount.get();
        long failed = failedRefreshCount.get();
        
        // Example: 4 starts with 3 successes and 1 failure give 75.0 and 25.0; with a fifth start
        // still in flight they become 60.0 and 20.0, which no longer sum to 100.
        double successRate = total > 0 ? (double) success / total * 100 : 0;
        double failedRate = total > 0 ? (double) failed / total * 100 : 0;
        // Divides by starts, not by finished attempts: durations of 100 and 300 ms over 3 starts
        // give about 133.3 ms. Zero starts yield 0 instead of dividing by zero.
        double avgDuration = total > 0 ? (double) totalRefreshTime.get() / total : 0;
        
        return RefreshStats.builder()
                .totalRefreshCount(total)
                .successRefreshCount(success)
                .failedRefreshCount(failed)
                .successRate(successRate)
                .failedRate(failedRate)
                .averageRefreshTime(avgDuration)
                .lastRefreshTime(formatDateTime(lastRefreshTime.get()))
                .lastSuccessTime(formatDateTime(lastSuccessTime.get()))
                .lastFailedTime(formatDateTime(lastFailedTime.get()))
                .lastError(lastError.get())
                .build();
    }

    /**
     * 获取健康状态
     */
    public HealthStatus getHealthStatus() {
        long total = totalRefreshCount.get();
        long failed = failedRefreshCount.get();
        
        // With no attempts recorded there is no rate to judge, so the state counts as healthy.
        if (total == 0) {
            return HealthStatus.HEALTHY;
        }
        
        double failedRate = (double) failed / total * 100;
        
        // The threshold is strictly greater than 50, so 2 failures out of 4 (exactly 50) is not
        // UNHEALTHY and falls through to the error check, which gives WARNING if the last outcome
        // was a failure.
        if (failedRate > 50) {
            return HealthStatus.UNHEALTHY;
        } else if (lastError.get() != null) {
            return HealthStatus.WARNING;
        } else {
            return HealthStatus.HEALTHY;
        }
    }

    /**
     * 重置统计信息
     */
    public void resetStats() {
        // Each field is cleared by its own set call, so a refresh recorded at the same moment can
        // leave some of its updates in place.
        totalRefreshCount.set(0);
        successRefreshCount.set(0);
        failedRefreshCount.set(0);
        totalRefreshTime.set(0);
        lastRefreshTime.set(null);
        lastSuccessTime.set(null);
        lastFailedTime.set(null);
        lastError.set(null);
        
        log.info("配置监控统计信息已重置");
    }

    /**
     * Turns a recorded time into text at second precision, dropping any fraction of a second. A
     * time that was never set, or was cleared by a reset, becomes the fixed placeholder instead of
     * null.
     */
    private String formatDateTime(LocalDateTime dateTime) {
        if (dateTime == null) {
            return "从未";
        }
        return dateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /**
     * 刷新统计信息
     */
    public static class RefreshStats {
        /**
         * Immutable snapshot returned by getRefreshStats, with rates as percentages from 0 to 100,
         * the average in milliseconds and times already formatted as text.
         */
        private final long totalRefreshCount;
        private final long successRefreshCount;
        private final long failedRefreshCount;
        private final double successRate;
        private final double failedRate;
        private final double averageRefreshTime;
        private final String lastRefreshTime;
        private final String lastSuccessTime;
        private final String lastFailedTime;
        private final String lastError;

        /**
         * Copies every builder field, so a setter that was never called leaves 0 for numbers and
         * null for text.
         */
        private RefreshStats(Builder builder) {
            this.totalRefreshCount = builder.totalRefreshCount;
            this.successRefreshCount = builder.successRefreshCount;
            this.failedRefreshCount = builder.failedRefreshCount;
            this.successRate = builder.successRate;
            this.failedRate = builder.failedRate;
            this.averageRefreshTime = builder.averageRefreshTime;
            this.lastRefreshTime = builder.lastRefreshTime;
            this.lastSuccessTime = builder.lastSuccessTime;
            this.lastFailedTime = builder.lastFailedTime;
            this.lastError = builder.lastError;
        }

        public long getTotalRefreshCount() { return totalRefreshCount; }
        public long getSuccessRefreshCount() { return successRefreshCount; }
        public long getFailedRefreshCount() { return failedRefreshCount; }
        public double getSuccessRate() { return successRate; }
        public double getFailedRate() { return failedRate; }
        public double getAverageRefreshTime() { return averageRefreshTime; }
        public String getLastRefreshTime() { return lastRefreshTime; }
        public String getLastSuccessTime() { return lastSuccessTime; }
        public String getLastFailedTime() { return lastFailedTime; }
        public String getLastError() { return lastError; }

        /**
         * Entry point for the chained setters that getRefreshStats uses to assemble a snapshot.
         */
        public static Builder builder() {
            return new Builder();
        }

        /**
         * Mutable collector whose setters each return the same builder for chaining. Calling build
         * again after more setters produces a new snapshot and leaves earlier ones unchanged.
         */
        public static class Builder {
            private long totalRefreshCount;
            private long successRefreshCount;
            private long failedRefreshCount;
            private double successRate;
            private double failedRate;
            private double averageRefreshTime;
            private String lastRefreshTime;
            private String lastSuccessTime;
            private String lastFailedTime;
            private String lastError;

            public Builder totalRefreshCount(long totalRefreshCount) {
                this.totalRefreshCount = totalRefreshCount;
                return this;
            }

            public Builder successRefreshCount(long successRefreshCount) {
                this.successRefreshCount = successRefreshCount;
                return this;
            }

            public Builder failedRefreshCount(long failedRefreshCount) {
                this.failedRefreshCount = failedRefreshCount;
                return this;
            }

            public Builder successRate(double successRate) {
                this.successRate = successRate;
                return this;
            }

            public Builder failedRate(double failedRate) {
                this.failedRate = failedRate;
                return this;
            }

            public Builder averageRefreshTime(double averageRefreshTime) {
                this.averageRefreshTime = averageRefreshTime;
                return this;
            }

            public Builder lastRefreshTime(String lastRefreshTime) {
                this.lastRefreshTime = lastRefreshTime;
                return this;
            }

            public Builder lastSuccessTime(String lastSuccessTime) {
                this.lastSuccessTime = lastSuccessTime;
                return this;
            }

            public Builder lastFailedTime(String lastFailedTime) {
                this.lastFailedTime = lastFailedTime;
                return this;
            }

            public Builder lastError(String lastError) {
                this.lastError = lastError;
                return this;
            }

            /**
             * The only way to create a snapshot, since the constructor is private.
             */
            public RefreshStats build() {
                return new RefreshStats(this);
            }
        }
    }

    /**
     * 健康状态枚举
     */
    public enum HealthStatus {
        HEALTHY("健康"),
        WARNING("警告"),
        UNHEALTHY("不健康");

        /**
         * Display label for the level, in the same language as the log messages.
         */
        private final String description;

        HealthStatus(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }
}
