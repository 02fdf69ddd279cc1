-- Stand-in for the PlusWorkflow server's own tables (H2 in MSSQLServer mode; idempotent).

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

-- ---------------------------------------------------------------------------------------------
-- Comments
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS pm_activitycomments (
	id BIGINT IDENTITY PRIMARY KEY,
	processId VARCHAR(100),
	activityId VARCHAR(100),
	userid VARCHAR(100),
	activity_comment VARCHAR(4000),
	-- milliseconds since 1970, as CommentsTable carries it and SAPComments reads it back
	timestamp BIGINT
);

-- The server's internal notifications (com.talrarex.util.Notifications): one row per recipient
CREATE TABLE IF NOT EXISTS pm_notifications (
	id BIGINT IDENTITY PRIMARY KEY,
	processId VARCHAR(100),
	activityId VARCHAR(100),
	userid VARCHAR(100) NOT NULL,
	subject VARCHAR(1000),
	message VARCHAR(4000),
	created BIGINT,
	is_read BOOLEAN DEFAULT FALSE
);

-- Process names kept for display (com.talrarex.util.locale.ProcessLocale)
CREATE TABLE IF NOT EXISTS pm_process_locale (
	processId VARCHAR(100) NOT NULL PRIMARY KEY,
	processDefId VARCHAR(100),
	name VARCHAR(255)
);

-- ---------------------------------------------------------------------------------------------
-- Virtual tables: the server's configurable lookup tables (com.talrarex.util.virtualtables).
-- A table has named columns; a record holds one value per column.
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS pm_vtables (
	name VARCHAR(255) NOT NULL PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS pm_vcolumns (
	tablename VARCHAR(255) NOT NULL,
	name VARCHAR(255) NOT NULL,
	PRIMARY KEY (tablename, name)
);

CREATE TABLE IF NOT EXISTS pm_vrecords (
	id BIGINT IDENTITY PRIMARY KEY,
	tablename VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS pm_vvalues (
	recordid BIGINT NOT NULL,
	columnname VARCHAR(255) NOT NULL,
	cellvalue VARCHAR(4000),
	PRIMARY KEY (recordid, columnname)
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
