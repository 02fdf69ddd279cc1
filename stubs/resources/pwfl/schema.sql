-- Stand-in for the PlusWorkflow server's own tables (H2 in MSSQLServer mode; idempotent).

-- ---------------------------------------------------------------------------------------------
-- SQL Server built-ins
-- ---------------------------------------------------------------------------------------------
CREATE ALIAS IF NOT EXISTS PATINDEX FOR 'com.valdador.pwfl.database.SqlServerFunctions.patindex';

-- ---------------------------------------------------------------------------------------------
-- Engine: processes and activities. State codes are Shark's:
--   processes  1000000 open.running, 1000002 open.not_running.not_started,
--              1000004 open.not_running.suspended, 1000006 closed.completed,
--              1000008 closed.terminated, 1000010 closed.aborted;
--   activities 1000001 open.running, 1000003 open.not_running.not_started,
--              1000005 open.not_running.suspended, 1000007 closed.completed,
--              1000009 closed.terminated, 1000011 closed.aborted.
-- Open processes are State IN ('1000000','1000002'), open activities State IN ('1000001','1000003').
-- ---------------------------------------------------------------------------------------------

-- Process definitions known to the engine (the opened XPDL packages): package, definition id, name
CREATE TABLE IF NOT EXISTS ProcessDefinitions (
	PackageId VARCHAR(100) NOT NULL,
	ProcessDefinitionId VARCHAR(100) NOT NULL PRIMARY KEY,
	Name VARCHAR(255)
);

-- Initial values of a process definition's variables (the XPDL data fields' initial values)
CREATE TABLE IF NOT EXISTS ProcessDefinitionVariables (
	ProcessDefinitionId VARCHAR(100) NOT NULL,
	Name VARCHAR(100) NOT NULL,
	InitialValue VARCHAR(4000),
	PRIMARY KEY (ProcessDefinitionId, Name)
);

-- Extended attributes of activity definitions (the XPDL activities' ExtendedAttributes), such as
-- AssignmentVariable: the process variable naming the users of the activity (see the project's
-- ExtendedAttributeAssignmentResolver)
CREATE TABLE IF NOT EXISTS ActivityDefinitionAttributes (
	ProcessDefinitionId VARCHAR(100) NOT NULL,
	ActivityDefinitionId VARCHAR(100) NOT NULL,
	Name VARCHAR(100) NOT NULL,
	AttributeValue VARCHAR(4000),
	PRIMARY KEY (ProcessDefinitionId, ActivityDefinitionId, Name)
);

-- Process instances; Created and LastStateTime default to the time of the insert. Created is Shark's
-- time, milliseconds since 1970 (ZadaniaKorektController reads max(Created) as a BIG_INTEGER)
CREATE TABLE IF NOT EXISTS Processes (
	Id VARCHAR(100) NOT NULL PRIMARY KEY,
	PackageId VARCHAR(100),
	ProcessDefinitionId VARCHAR(100),
	Name VARCHAR(255),
	State VARCHAR(20),
	Created BIGINT DEFAULT CAST(EXTRACT(EPOCH FROM CURRENT_TIMESTAMP) * 1000 AS BIGINT),
	LastStateTime TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

-- Activity instances of a process; Activated and LastStateTime default to the time of the insert
CREATE TABLE IF NOT EXISTS Activities (
	Id VARCHAR(100) NOT NULL PRIMARY KEY,
	ProcessId VARCHAR(100) NOT NULL,
	ActivityDefinitionId VARCHAR(100),
	Name VARCHAR(255),
	State VARCHAR(20),
	Activated TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
	LastStateTime TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

-- Process variables (the process context). VarType is String (default), Long, Integer, Double,
-- Boolean or Date (VarValue holds the milliseconds); a NULL VarValue is a null value.
-- A dynamic table column is one String variable holding its cells joined by ';'.
CREATE TABLE IF NOT EXISTS ProcessVariables (
	ProcessId VARCHAR(100) NOT NULL,
	Name VARCHAR(100) NOT NULL,
	VarValue VARCHAR(1000000),
	VarType VARCHAR(20) DEFAULT 'String' NOT NULL,
	PRIMARY KEY (ProcessId, Name)
);

-- Activity variables, like ProcessVariables. The activity context is the process context with
-- these values over it; completing the activity writes them to the process.
CREATE TABLE IF NOT EXISTS ActivityVariables (
	ActivityId VARCHAR(100) NOT NULL,
	Name VARCHAR(100) NOT NULL,
	VarValue VARCHAR(1000000),
	VarType VARCHAR(20) DEFAULT 'String' NOT NULL,
	PRIMARY KEY (ActivityId, Name)
);

-- Assignments of activities to users (resourceid); isaccepted once the user took the activity
CREATE TABLE IF NOT EXISTS AssignmentsTable (
	activityid VARCHAR(100) NOT NULL,
	activityprocessid VARCHAR(100) NOT NULL,
	resourceid VARCHAR(100) NOT NULL,
	isaccepted BOOLEAN DEFAULT FALSE NOT NULL,
	PRIMARY KEY (activityid, resourceid)
);

-- Activities delegated by a user (userid) to another (delegateduser); redirection when the
-- delegation replaces an inactive user
CREATE TABLE IF NOT EXISTS pm_delegatedactivities (
	activityid VARCHAR(100) NOT NULL,
	userid VARCHAR(100) NOT NULL,
	delegateduser VARCHAR(100) NOT NULL,
	redirection BOOLEAN DEFAULT FALSE NOT NULL
);

-- Where the activities of an inactive user (userid) go: to redirecteduser, for one process
-- definition and activity definition or, where these are NULL, for all of them
CREATE TABLE IF NOT EXISTS pm_activity_redirections (
	userid VARCHAR(100) NOT NULL,
	redirecteduser VARCHAR(100) NOT NULL,
	processdefid VARCHAR(100),
	activitydefid VARCHAR(100)
);

-- Configuration values of processes (ProcessDataService): package, process, key -> value
CREATE TABLE IF NOT EXISTS pm_process_data (
	package_id VARCHAR(100) NOT NULL,
	process_id VARCHAR(100) NOT NULL,
	data_key VARCHAR(100) NOT NULL,
	data_value VARCHAR(4000),
	PRIMARY KEY (package_id, process_id, data_key)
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

-- The documents of a class and their index values are in the class's own table pm_idx000<class id>
-- (id, fileid, one column idx000<index id> per index), made by the archive stand-in when the class is used.

-- Files of documents (their contents in the folder pwfl.files.dir)
CREATE TABLE IF NOT EXISTS pm_files (
	id BIGINT IDENTITY PRIMARY KEY,
	fileName VARCHAR(255) NOT NULL,
	description VARCHAR(4000),
	fullPath VARCHAR(1000),
	uploader VARCHAR(100),
	created TIMESTAMP
);

-- Documents attached to processes
CREATE TABLE IF NOT EXISTS pm_docs_processes (
	docId BIGINT NOT NULL,
	docclassId BIGINT NOT NULL,
	processId VARCHAR(100) NOT NULL,
	activityId VARCHAR(100),
	userName VARCHAR(100)
);

-- Document templates (templatePath: a file, or a resource on the class path)
CREATE TABLE IF NOT EXISTS pm_documenttemplates (
	id BIGINT IDENTITY PRIMARY KEY,
	templateName VARCHAR(255),
	templatePath VARCHAR(1000) NOT NULL
);
