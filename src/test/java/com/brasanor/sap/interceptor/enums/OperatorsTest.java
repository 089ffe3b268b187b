package com.brasanor.sap.interceptor.enums;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.brasanor.sap.interceptor.elasticsearch.SapEsQueryHelper;

import org.elasticsearch.index.query.QueryBuilders;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * SQL 与 ES 操作符
 */
class OperatorsTest {

    @ParameterizedTest
    @CsvSource(delimiter = '|', quoteCharacter = '"', value = {
            "GTE     | '2024-01-01' | t.f >= '2024-01-01'",
            "in      | 1,2          | t.f IN (1,2)",
            "NOT_IN  | (1,2)        | t.f NOT IN (1,2)",
            "LIKE    | abc          | t.f LIKE '%abc%'",
            "LIKE    | 'abc'        | t.f LIKE '%abc%'",
            "LIKE    | abc%         | t.f LIKE 'abc%'",
            "LIKE    | 'abc%'       | t.f LIKE 'abc%'",
            "unknown | 5            | t.f >= 5",
            "LT      | \"\"         | \"\""})
    void sqlOperatorBuildsCondition(String name, String value, String expected) {
        assertThat(SqlOperator.fromName(name).buildCondition("t.f", value)).isEqualTo(expected);
    }

    @Test
    void esOperatorBuildsQuery() {
        assertThat(EsOperator.fromName("GTE").buildQuery("f", "1")).isEqualTo(QueryBuilders.rangeQuery("f").gte("1"));
        assertThat(EsOperator.fromName(null)).isEqualTo(EsOperator.GTE);
        assertThat(EsOperator.fromName("lt").buildQuery("f", "1")).isEqualTo(QueryBuilders.rangeQuery("f").lt("1"));
        assertThat(EsOperator.EQ.buildQuery("f", "1")).isEqualTo(QueryBuilders.termQuery("f", "1"));
        assertThat(EsOperator.NE.buildQuery("f", "1"))
                .isEqualTo(QueryBuilders.boolQuery().mustNot(QueryBuilders.termQuery("f", "1")));
        assertThat(EsOperator.RANGE.buildQuery("f", "1, 5")).isEqualTo(QueryBuilders.rangeQuery("f").gte("1").lte("5"));
        assertThat(EsOperator.RANGE.buildQuery("f", "*,5")).isEqualTo(QueryBuilders.rangeQuery("f").lte("5"));
        assertThat(EsOperator.RANGE.buildQuery("f", "1,")).isEqualTo(QueryBuilders.rangeQuery("f").gte("1"));
        assertThat(EsOperator.EXISTS.buildQuery("f", null)).isEqualTo(QueryBuilders.existsQuery("f"));
        assertThat(EsOperator.MATCH.buildQuery("f", "a")).isEqualTo(QueryBuilders.matchQuery("f", "a"));
        assertThatThrownBy(() -> EsOperator.RANGE.buildQuery("f", "5")).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> EsOperator.fromName("between")).isInstanceOf(IllegalArgumentException.class);
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "a\"b | gte   | x\\y | {\"range\":{\"a\\\"b\":{\"gte\":\"x\\\\y\"}}}",
            "f    | ne    | v    | {\"bool\":{\"must_not\":{\"term\":{\"f\":\"v\"}}}}",
            "f    | range | 1,5  | {\"range\":{\"f\":{\"gte\":\"1\",\"lte\":\"5\"}}}",
            "f    | range | 5    | ",
            "f    | bad   | 5    | ",
            "f    | gte   | ''   | "})
    void esConditionJsonIsEscapedAndChecked(String field, String operator, String value, String expected) {
        assertThat(SapEsQueryHelper.buildEsConditionJson(field, operator, value)).isEqualTo(expected);
    }
}
