-- Tables and seed rows; runs when the first connection opens, so every statement is idempotent.
-- Seed rows are added only where missing, so settings changed later stay as they are.

CREATE TABLE IF NOT EXISTS GlobalConfig (CATEGORY VARCHAR(100) NOT NULL, PARAMETER VARCHAR(100) NOT NULL,
    PARAMVALUE VARCHAR(4000), PRIMARY KEY (CATEGORY, PARAMETER));

-- User audit: records wait here, with their month's table name, while buffer mode is on.
CREATE TABLE IF NOT EXISTS UserAuditBuffer (BUFFER_ID BIGINT AUTO_INCREMENT PRIMARY KEY,
    TABLE_NAME VARCHAR(50) NOT NULL, AUDIT_TIME BIGINT NOT NULL, DETAILS VARCHAR NOT NULL);

MERGE INTO GlobalConfig G USING (VALUES
    ('UserAudit', 'buffer_threshold', '100000'),
    ('UserAudit', 'buffer_mode', 'false'),
    ('UserAudit', 'drain_interval_seconds', '60')
) S (CATEGORY, PARAMETER, PARAMVALUE) ON G.CATEGORY = S.CATEGORY AND G.PARAMETER = S.PARAMETER
WHEN NOT MATCHED THEN INSERT VALUES (S.CATEGORY, S.PARAMETER, S.PARAMVALUE);
