-- Stand-in for the PlusWorkflow server's own tables (H2 in MSSQLServer mode; idempotent).

-- ---------------------------------------------------------------------------------------------
-- SQL Server built-ins
-- ---------------------------------------------------------------------------------------------
CREATE ALIAS IF NOT EXISTS PATINDEX FOR 'com.valdador.pwfl.database.SqlServerFunctions.patindex';

-- ---------------------------------------------------------------------------------------------
-- Engine: processes and activities (Shark's states: processes 1000000 open.running,
-- 1000002 open.not_running.not_started, 1000004 suspended, 1000006 closed.completed,
-- 1000008 closed.terminated, 1000010 closed.aborted; activities the odd numbers 1000001 .. 1000011
-- in the same order)
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS Processes (
	Id VARCHAR(100) NOT NULL PRIMARY KEY,
	PackageId VARCHAR(100),
	ProcessDefinitionId VARCHAR(100),
	Name VARCHAR(255),
	State VARCHAR(20)
);

CREATE TABLE IF NOT EXISTS Activities (
	Id VARCHAR(100) NOT NULL PRIMARY KEY,
	ProcessId VARCHAR(100) NOT NULL,
	ActivityDefinitionId VARCHAR(100),
	Name VARCHAR(255),
	State VARCHAR(20)
);

-- Activities delegated by a user (userid) to another (delegateduser)
CREATE TABLE IF NOT EXISTS pm_delegatedactivities (
	activityid VARCHAR(100) NOT NULL,
	userid VARCHAR(100) NOT NULL,
	delegateduser VARCHAR(100) NOT NULL
);

-- Statuses marked on processes (status_type 255: the process is being handled)
CREATE TABLE IF NOT EXISTS pm_activity_status (
	process_id VARCHAR(100) NOT NULL,
	status_type INT NOT NULL
);

-- ---------------------------------------------------------------------------------------------
-- Users
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS UserTable (
	userid VARCHAR(100) NOT NULL PRIMARY KEY,
	number VARCHAR(50)
);

-- Delegations of one user's tasks to another
CREATE TABLE IF NOT EXISTS pm_userDelegations (
	sUser VARCHAR(100) NOT NULL,
	sDelegatedUser VARCHAR(100) NOT NULL
);

-- added by schema: what the project's views read (pm_cust_v_obszary, pm_cust_v_uzytkownik, pm_cust_v_wygasniecie_umowy)
ALTER TABLE UserTable ADD COLUMN IF NOT EXISTS firstname VARCHAR(100);
ALTER TABLE UserTable ADD COLUMN IF NOT EXISTS lastname VARCHAR(100);
ALTER TABLE UserTable ADD COLUMN IF NOT EXISTS email VARCHAR(255);

CREATE TABLE IF NOT EXISTS pm_orgunits (
	id VARCHAR(100) NOT NULL PRIMARY KEY,
	name VARCHAR(255),
	higherunitid VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS pm_positions (
	id BIGINT IDENTITY PRIMARY KEY,
	name VARCHAR(255),
	userid VARCHAR(100),
	orgunitid VARCHAR(100),
	higherpositionid BIGINT
);

-- ---------------------------------------------------------------------------------------------
-- Comments
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS pm_activitycomments (
	id BIGINT IDENTITY PRIMARY KEY,
	processId VARCHAR(100),
	activityId VARCHAR(100),
	userid VARCHAR(100),
	activity_comment VARCHAR(4000),
	timestamp TIMESTAMP
);

-- ---------------------------------------------------------------------------------------------
-- Archive: document classes and their indexes
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS pm_docclasses (
	id BIGINT IDENTITY PRIMARY KEY,
	docClassName VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS pm_indecies (
	id BIGINT IDENTITY PRIMARY KEY,
	docclassId BIGINT NOT NULL,
	indexName VARCHAR(255) NOT NULL
);
