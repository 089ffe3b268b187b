/*
 * MyBatis mapper that returns inventory rows with id at least minId, in id order. The SAP limit
 * interceptor narrows this select when its table is flagged.
 */
package com.brasanor.sap.example;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * 库存表查询
 */
@Mapper
public interface InventoryMapper {

    @Select("SELECT id, name, last_export_time FROM ocs_inventory WHERE id >= #{minId} ORDER BY id")
    List<Map<String, Object>> findFrom(@Param("minId") long minId);
}
