-- Tables and seed rows; runs when the first connection opens, so every statement is idempotent.
-- Seed rows are added only where missing, so settings changed later stay as they are.

CREATE TABLE IF NOT EXISTS GlobalConfig (CATEGORY VARCHAR(100) NOT NULL, PARAMETER VARCHAR(100) NOT NULL,
    PARAMVALUE VARCHAR(4000), PRIMARY KEY (CATEGORY, PARAMETER));

-- Settings, with their defaults: user audit; logins (the enabled methods, comma separated: local,
-- saml, oauth; whether an SSO login adds a user that doesn't exist yet; whether one user may be
-- logged in from two sessions; the primary SAML IdP); purchase approvals; help-desk setup; import.
MERGE INTO GlobalConfig G USING (VALUES
    ('UserAudit', 'buffer_threshold', '100000'),
    ('UserAudit', 'buffer_mode', 'false'),
    ('UserAudit', 'drain_interval_seconds', '60'),
    ('Login', 'enabled_methods', 'local,saml,oauth'),
    ('Login', 'dynamic_user_addition', 'false'),
    ('Login', 'allow_concurrent_login', 'true'),
    ('SAML', 'primary_idp_id', '1'),
    ('Purchase', 'can_owner_approve_po', 'false'),
    ('Purchase', 'approval_comments_mandatory', 'false'),
    ('MDH', 'it_helpdesk', 'true'),
    ('MDH', 'mdh_setup', 'false'),
    ('Import', 'asset.refer_entity_creation', 'true')
) S (CATEGORY, PARAMETER, PARAMVALUE) ON G.CATEGORY = S.CATEGORY AND G.PARAMETER = S.PARAMETER
WHEN NOT MATCHED THEN INSERT VALUES (S.CATEGORY, S.PARAMETER, S.PARAMVALUE);

-- User audit: records wait here, with their month's table name, while buffer mode is on.
CREATE TABLE IF NOT EXISTS UserAuditBuffer (BUFFER_ID BIGINT AUTO_INCREMENT PRIMARY KEY,
    TABLE_NAME VARCHAR(50) NOT NULL, AUDIT_TIME BIGINT NOT NULL, DETAILS VARCHAR NOT NULL);

-- Users, departments and sites (logins and asset import). A login without a domain has DOMAINNAME '-'.
CREATE TABLE IF NOT EXISTS SiteDefinition (SITEID BIGINT AUTO_INCREMENT PRIMARY KEY, SITENAME VARCHAR(250) NOT NULL,
    ISDEFAULT BOOLEAN DEFAULT FALSE NOT NULL);
CREATE TABLE IF NOT EXISTS DepartmentDefinition (DEPTID BIGINT AUTO_INCREMENT PRIMARY KEY, DEPTNAME VARCHAR(250) NOT NULL,
    SITEID BIGINT);
CREATE TABLE IF NOT EXISTS AaaUser (USER_ID BIGINT AUTO_INCREMENT PRIMARY KEY, FIRST_NAME VARCHAR(250), EMAIL_ID VARCHAR(250));
CREATE TABLE IF NOT EXISTS AaaLogin (LOGIN_ID BIGINT AUTO_INCREMENT PRIMARY KEY, USER_ID BIGINT NOT NULL,
    NAME VARCHAR(250) NOT NULL, DOMAINNAME VARCHAR(250) DEFAULT '-' NOT NULL);
CREATE TABLE IF NOT EXISTS SDUser (USERID BIGINT PRIMARY KEY, EMPLOYEEID VARCHAR(100),
    STATUS VARCHAR(20) DEFAULT 'ACTIVE' NOT NULL);
CREATE TABLE IF NOT EXISTS UserDepartment (USERID BIGINT NOT NULL, DEPTID BIGINT NOT NULL);

MERGE INTO SiteDefinition T USING (VALUES ('Base Site', TRUE)) S (SITENAME, ISDEFAULT) ON T.SITENAME = S.SITENAME
WHEN NOT MATCHED THEN INSERT (SITENAME, ISDEFAULT) VALUES (S.SITENAME, S.ISDEFAULT);

-- Records of the v3 API (purchase orders, assets, products, ...) as JSON, by entity name.
CREATE TABLE IF NOT EXISTS EntityRecord (RECORD_ID BIGINT AUTO_INCREMENT PRIMARY KEY, ENTITY VARCHAR(100) NOT NULL,
    DATA VARCHAR NOT NULL);

-- SAML login

-- The claims that a SAML IdP (SSO_TYPE 'saml') or OAuth provider ('oauth') maps to user fields.
CREATE TABLE IF NOT EXISTS SSOFieldMapping (SSO_TYPE VARCHAR(10) NOT NULL, SSO_ID BIGINT NOT NULL, FIELD_NAME VARCHAR(100) NOT NULL,
    CLAIM_NAME VARCHAR(250) NOT NULL, IS_IMPORT BOOLEAN DEFAULT TRUE NOT NULL, PRIMARY KEY (SSO_TYPE, SSO_ID, FIELD_NAME));
MERGE INTO SSOFieldMapping T USING (VALUES
    ('saml', 1, 'login_name', 'login_name', TRUE),
    ('saml', 1, 'domain', 'domain', FALSE),
    ('saml', 1, 'department', 'department', TRUE)
) S (SSO_TYPE, SSO_ID, FIELD_NAME, CLAIM_NAME, IS_IMPORT)
ON T.SSO_TYPE = S.SSO_TYPE AND T.SSO_ID = S.SSO_ID AND T.FIELD_NAME = S.FIELD_NAME
WHEN NOT MATCHED THEN INSERT VALUES (S.SSO_TYPE, S.SSO_ID, S.FIELD_NAME, S.CLAIM_NAME, S.IS_IMPORT);

-- Directory identities of users: logins by UPN look here.
CREATE TABLE IF NOT EXISTS UserObjectGUID (USERID BIGINT PRIMARY KEY, OBJECTGUID VARCHAR(100), UPN VARCHAR(250));
-- Technicians' availability, set by a login from the mobile app.
CREATE TABLE IF NOT EXISTS TechnicianStatus (USERID BIGINT PRIMARY KEY, STATUS VARCHAR(20) NOT NULL, UPDATED_TIME BIGINT NOT NULL);
-- MSP edition (behind its licence): customer accounts and the SAML service provider of each.
CREATE TABLE IF NOT EXISTS AccountDefinition (ACCOUNT_ID BIGINT AUTO_INCREMENT PRIMARY KEY, ACCOUNTNAME VARCHAR(250) NOT NULL,
    LOGIN_DOMAIN VARCHAR(250));
CREATE TABLE IF NOT EXISTS SamlServiceProvider (SP_ID BIGINT AUTO_INCREMENT PRIMARY KEY, IDP_ID BIGINT NOT NULL, ACCOUNT_ID BIGINT NOT NULL);

-- OAuth login
-- OAuth providers (PROVIDER_NAME is the provider=NAME of the redirect URI) and their features; the
-- AUTHENTICATION feature names the claim that identifies the user (USER_PROPERTY) and what its value
-- is matched to (MAPPED_PROPERTY: email, upn or WindowsName). Claims mapping: SSOFieldMapping rows
-- of type 'oauth' (FIELD_NAME default_fields.x or udf_fields.x).
CREATE TABLE IF NOT EXISTS OAuthProvider (PROVIDER_ID BIGINT AUTO_INCREMENT PRIMARY KEY, PROVIDER_NAME VARCHAR(100) NOT NULL UNIQUE);
CREATE TABLE IF NOT EXISTS OAuthFeatureInfo (FEATURE_ID BIGINT AUTO_INCREMENT PRIMARY KEY, PROVIDER_ID BIGINT NOT NULL,
    FEATURE_NAME VARCHAR(50) NOT NULL, USER_PROPERTY VARCHAR(100), MAPPED_PROPERTY VARCHAR(50), JSON_INFO VARCHAR(4000));

-- Purchase-order approvals
-- Purchase approvers with their cost limit (-1: no limit); approval levels of a record (module and id;
-- a deleted level stays, flagged) and the approvals of each level.
CREATE TABLE IF NOT EXISTS PurchaseApprover (USERID BIGINT PRIMARY KEY, COST_LIMIT DOUBLE PRECISION DEFAULT -1 NOT NULL);
CREATE TABLE IF NOT EXISTS ApprovalLevel (LEVEL_ID BIGINT AUTO_INCREMENT PRIMARY KEY, MODULE VARCHAR(100) NOT NULL,
    MODULE_ID BIGINT NOT NULL, RULE_TYPE VARCHAR(50) NOT NULL, RULE_VALUE VARCHAR(50) NOT NULL, DELETED BOOLEAN DEFAULT FALSE NOT NULL);
CREATE TABLE IF NOT EXISTS Approval (APPROVAL_ID BIGINT AUTO_INCREMENT PRIMARY KEY, LEVEL_ID BIGINT NOT NULL,
    APPROVER_ID BIGINT NOT NULL, STATUS VARCHAR(20) DEFAULT 'pending' NOT NULL, COMMENTS VARCHAR);

-- Asset import
-- Computers by service tag, Windows domains, and the roles of users (SDAdmin: may add domains).
CREATE TABLE IF NOT EXISTS SystemInfo (WORKSTATIONID BIGINT PRIMARY KEY, WORKSTATIONNAME VARCHAR(250), SERVICETAG VARCHAR(250));
CREATE TABLE IF NOT EXISTS DomainInfo (DOMAINID BIGINT AUTO_INCREMENT PRIMARY KEY, DOMAINNAME VARCHAR(250) NOT NULL, COMMENTS VARCHAR(1000));
CREATE TABLE IF NOT EXISTS AaaUserRole (USER_ID BIGINT NOT NULL, ROLE_NAME VARCHAR(100) NOT NULL);
-- Seed records: product types (asset_module; parent names the parent's api_name), asset states, the
-- base currency.
MERGE INTO EntityRecord T USING (VALUES
    ('asset_module', '{"name":"Asset","api_name":"asset_asset","display_name":"Asset"}'),
    ('asset_module', '{"name":"Computer","api_name":"asset_computer","display_name":"Computer","parent":{"api_name":"asset_asset"}}'),
    ('asset_module', '{"name":"Workstation","api_name":"asset_workstation","display_name":"Workstation","parent":{"api_name":"asset_computer"}}'),
    ('asset_module', '{"name":"Mobile Device","api_name":"asset_mobile_device","display_name":"Mobile Device","parent":{"api_name":"asset_asset"}}'),
    ('asset_state', '{"name":"In Use","is_ownership_allowed":true}'),
    ('asset_state', '{"name":"In Store","is_ownership_allowed":false}'),
    ('asset_state', '{"name":"In Repair","is_ownership_allowed":false}'),
    ('asset_state', '{"name":"Disposed","is_ownership_allowed":false}'),
    ('currency', '{"name":"US Dollar","code":"USD","is_base_currency":true}')
) S (ENTITY, DATA) ON T.ENTITY = S.ENTITY AND T.DATA = S.DATA
WHEN NOT MATCHED THEN INSERT (ENTITY, DATA) VALUES (S.ENTITY, S.DATA);
