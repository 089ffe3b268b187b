/*
 * Shared base for the example tests. A static block copies the stub dictionary file to a temp file
 * and starts the stub server on a free port before the Spring context is built. The dynamic
 * property then points the dictionary API address at that port. Tests rewrite the temp file
 * through writeDict, and the after-each hook restores the stock copy and reloads all configs, so
 * the next test sees the original dictionary.
 */
package com.brasanor.sap.example;

import com.brasanor.sap.interceptor.config.SapDictManager;
import com.brasanor.stubs.PcpDictServer;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.annotation.Resource;

import org.junit.jupiter.api.AfterEach;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * 示例应用测试基类：字典服务替身在空闲端口上运行，读取 stubs/pcp-dict.tsv 的副本。
 * 配置中的全局开关、MyBatis 操作符和路径映射故意与字典不同，启动时应被字典替换。
 */
@SpringBootTest(classes = ExampleApplication.class, properties = {
        "ocs.sap.global.enabled=false",
        "ocs.sap.mybatis.default-operator=LT",
        "ocs.sap.path-mapping[0].path=/nowhere",
        "ocs.sap.path-mapping[0].table=t",
        "ocs.sap.path-mapping[0].field=f"})
@AutoConfigureMockMvc
public abstract class DictServerTestBase {

    static final Path DICT_FILE;
    static final HttpServer DICT_SERVER;
    // Set only by writeDict, so restoreDict skips the copy and reload when a test left the
    // dictionary alone.
    private static boolean dictChanged;

    static {
        try {
            DICT_FILE = Files.createTempFile("pcp-dict", ".tsv");
            Files.copy(Paths.get("stubs/pcp-dict.tsv"), DICT_FILE, StandardCopyOption.REPLACE_EXISTING);
            // Port 0 lets the server take any free port; dictServer reads the actual port back
            // from its address.
            DICT_SERVER = PcpDictServer.start(DICT_FILE, 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Resource
    protected SapDictManager sapDictManager;

    // Runs after the static block, so the server's real port is known when the context resolves
    // this property.
    @DynamicPropertySource
    static void dictServer(DynamicPropertyRegistry registry) {
        registry.add("yundt.cube.center.data.api", () -> "http://127.0.0.1:" + DICT_SERVER.getAddress().getPort());
    }

    /**
     * 改写字典：stubs/pcp-dict.tsv 中不含 drop 的行，再加上给定的行（groupCode、code、value，以制表符分隔）
     */
    protected void writeDict(String drop, String... lines) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get("stubs/pcp-dict.tsv"), StandardCharsets.UTF_8)) {
            // Any line containing drop anywhere is removed, whether the match falls in the group
            // code, the code or the value.
            if (!line.contains(drop)) {
                sb.append(line).append('\n');
            }
        }
        for (String line : lines) {
            sb.append(line).append('\n');
        }
        Files.write(DICT_FILE, sb.toString().getBytes(StandardCharsets.UTF_8));
        dictChanged = true;
    }

    @AfterEach
    void restoreDict() throws IOException {
        if (dictChanged) {
            Files.copy(Paths.get("stubs/pcp-dict.tsv"), DICT_FILE, StandardCopyOption.REPLACE_EXISTING);
            // Reloading brings the manager back in line with the restored file before the next
            // test runs.
            sapDictManager.loadAllSapConfigs();
            dictChanged = false;
        }
    }
}
