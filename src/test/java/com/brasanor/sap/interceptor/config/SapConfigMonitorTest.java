/*
 * Drives a SapConfigMonitor directly through start, success and failure records, then checks the
 * derived rates, the average time and the health level.
 */
package com.brasanor.sap.interceptor.config;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

/**
 * 监控的比率与健康阈值
 */
class SapConfigMonitorTest {

    private final SapConfigMonitor monitor = new SapConfigMonitor();

    @Test
    void ratesAndHealthThresholds() {
        assertThat(monitor.getHealthStatus()).isEqualTo(SapConfigMonitor.HealthStatus.HEALTHY);
        assertThat(monitor.getRefreshStats().getLastRefreshTime()).isEqualTo("从未");

        monitor.recordRefreshStart();
        monitor.recordRefreshSuccess(120);
        monitor.recordRefreshStart();
        monitor.recordRefreshFailure("timeout", 80);
        SapConfigMonitor.RefreshStats stats = monitor.getRefreshStats();
        // One success at 120 and one failure at 80 give 50% each and an average of (120 + 80) / 2
        // = 100.
        assertThat(stats).extracting("successRate", "failedRate", "averageRefreshTime", "lastError")
                .containsExactly(50.0, 50.0, 100.0, "timeout");
        // 失败率恰为 50% 不算不健康，但最近一次失败给出警告
        assertThat(monitor.getHealthStatus()).isEqualTo(SapConfigMonitor.HealthStatus.WARNING);

        monitor.recordRefreshStart();
        monitor.recordRefreshFailure("timeout", 0);
        // A third record makes two failures in three, about 66.7%, which is above 50%, so the
        // status becomes unhealthy.
        assertThat(monitor.getHealthStatus()).isEqualTo(SapConfigMonitor.HealthStatus.UNHEALTHY);

        monitor.recordRefreshStart();
        monitor.recordRefreshSuccess(0);
        monitor.recordRefreshStart();
        monitor.recordRefreshSuccess(0);
        // A success clears the last error. After two more successes the failures are 2 of 5, that
        // is 40%, and health returns to healthy.
        assertThat(monitor.getRefreshStats().getLastError()).isNull();
        assertThat(monitor.getHealthStatus()).isEqualTo(SapConfigMonitor.HealthStatus.HEALTHY);
    }
}
