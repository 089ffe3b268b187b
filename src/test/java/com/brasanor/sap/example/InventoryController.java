/*
 * REST endpoints for the example app. /list reads the inventory table through MyBatis, /search
 * filters the in-memory documents, and /dict calls the dictionary Feign client. This gives the
 * tests a request path under which the mapped sap-flag reaches each of these layers.
 */
package com.brasanor.sap.example;

import com.brasanor.sap.interceptor.feign.DictDto;
import com.brasanor.sap.interceptor.feign.IPcpDictExtQueryApi;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 示例接口：路径 /api/inventory/* 由 ocs.sap.path-mapping 标记 sap-flag
 */
@RestController
@RequestMapping("/api/inventory")
public class InventoryController {

    @Resource
    private InventoryMapper inventoryMapper;

    @Resource
    private InventoryEsService inventoryEsService;

    @Resource
    private IPcpDictExtQueryApi pcpDictExtQueryApi;

    @GetMapping("/list")
    public List<Map<String, Object>> list(@RequestParam(defaultValue = "0") long minId) {
        // With the flag set for this request, the MyBatis limit narrows this result, for example
        // to ids 3 and 4 when minId is 0.
        return inventoryMapper.findFrom(minId);
    }

    @GetMapping("/search")
    public List<Map<String, String>> search(@RequestParam(defaultValue = "es_ocs_inventory") String index) {
        return inventoryEsService.search(new InventorySearchVo(index));
    }

    @GetMapping("/dict")
    public List<DictDto> dict(@RequestParam String groupCode) {
        // Returns only the data list of the Feign response; the tests use this route to see the
        // request's flag sent as a header on the outgoing call.
        return pcpDictExtQueryApi.queryByGroupCode(groupCode).getData();
    }
}
