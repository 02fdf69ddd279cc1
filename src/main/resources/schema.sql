-- The project's own tables, views and functions (H2 in MSSQLServer mode; idempotent).

-- Plants (zaklady) and the departments of the agri plants
CREATE TABLE IF NOT EXISTS pm_cust_zaklady (
	zaklad_symbol VARCHAR(50) NOT NULL PRIMARY KEY,
	zaklad_nazwa VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS pm_cust_zaklad_dzial_agri (
	dzial VARCHAR(50) NOT NULL,
	zaklad VARCHAR(50) NOT NULL
);

-- added by archive
CREATE TABLE IF NOT EXISTS pm_idx_ax_fakt (
	processId VARCHAR(100) NOT NULL,
	id_maila VARCHAR(255)
);
