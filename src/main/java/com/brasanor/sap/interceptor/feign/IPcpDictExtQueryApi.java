package com.brasanor.sap.interceptor.feign;

import com.brasanor.rest.RestResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 查询服务
 */

@FeignClient(contextId = "com-brasanor-dg-base-center-basicdata-api-query-IPcpDictQueryApi", value = "${yundt.cube.center.data.api.name:yundt-cube-center-data}", url = "${yundt.cube.center.data.api:}")
@Api(tags = "数据中心：PCP字典查询服务")
public interface IPcpDictExtQueryApi {

    /**
     * 根据分组和key查询字典列表
     *
     * @param groupCode 组代码
     * @param code      key
     * @return 字典组
     */
    @GetMapping("/v1/pcp-dict/queryByGroupCodeAndCode")
    @ApiOperation(value = "根据分组和key查询字典列表", notes = "根据分组和key查询字典列表")
    RestResponse<DictDto> queryByGroupCodeAndCode(@RequestParam("groupCode") String groupCode, @RequestParam("code") String code);

    /**
     * 根据分组查询字典列表
     *
     * @param groupCode 组代码
     * @return 字典列表
     */
    @GetMapping("/v1/pcp-dict/queryByGroupCode")
    @ApiOperation(value = "根据分组查询字典列表", notes = "根据分组查询字典列表")
    RestResponse<List<DictDto>> queryByGroupCode(@RequestParam("groupCode") String groupCode);

}
