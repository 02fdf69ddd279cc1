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
	number VARCHAR(50),
	firstname VARCHAR(100),
	lastname VARCHAR(100),
	email VARCHAR(255),
	active BIT DEFAULT 1 NOT NULL
);

-- Groups of users and their members
CREATE TABLE IF NOT EXISTS GroupTable (
	groupid VARCHAR(100) NOT NULL PRIMARY KEY,
	description VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS UserGroupTable (
	userid VARCHAR(100) NOT NULL,
	groupid VARCHAR(100) NOT NULL
);

-- Roles (participants of process definitions; packageid/processdefid empty for a package/global role)
CREATE TABLE IF NOT EXISTS pm_roles (
	id BIGINT IDENTITY PRIMARY KEY,
	packageid VARCHAR(100),
	processdefid VARCHAR(100),
	roleid VARCHAR(100) NOT NULL,
	name VARCHAR(255)
);

-- Organizational units and positions in them; a position is held by a user, has a higher
-- position (the superior's) and holds roles (the role's members are the positions' users)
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

CREATE TABLE IF NOT EXISTS pm_position_roles (
	positionid BIGINT NOT NULL,
	roleid BIGINT NOT NULL
);

-- Substitutions: sDelegatedUser stands in for sUser, optionally only for one process definition
-- and role, from startdate until finishdate (open-ended when empty)
CREATE TABLE IF NOT EXISTS pm_userDelegations (
	id BIGINT IDENTITY PRIMARY KEY,
	sUser VARCHAR(100) NOT NULL,
	sDelegatedUser VARCHAR(100) NOT NULL,
	processdefid VARCHAR(100),
	roleid BIGINT,
	startdate TIMESTAMP,
	finishdate TIMESTAMP
);

-- Rights (such as System.Admin) held by a user, or by every member of a group
CREATE TABLE IF NOT EXISTS pm_rights (
	rightname VARCHAR(100) NOT NULL,
	userid VARCHAR(100),
	groupid VARCHAR(100)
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
