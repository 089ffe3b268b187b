INSERT INTO ocs_inventory (id, name, last_export_time) VALUES
    (1, 'old-bolt', '2024-01-15'),
    (2, 'old-nut', '2024-05-31'),
    (3, 'new-gear', '2024-06-01'),
    (4, 'new-chain', '2024-09-30');
