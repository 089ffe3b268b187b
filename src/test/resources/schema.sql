CREATE TABLE ocs_inventory (
    id BIGINT PRIMARY KEY,
    name VARCHAR(64) NOT NULL,
    last_export_time DATE NOT NULL
);
