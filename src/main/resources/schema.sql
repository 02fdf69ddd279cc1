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

-- ---------------------------------------------------------------------------------------------
-- Dictionaries replicated from SAP
-- ---------------------------------------------------------------------------------------------
-- Business units (kod: unit code, kod_litera: its letter code, pelna_nazwa: full name)
CREATE TABLE IF NOT EXISTS pm_cust_jednostki (
	kod VARCHAR(50) NOT NULL,
	kod_litera VARCHAR(50),
	pelna_nazwa VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS pm_cust_forma_platnosci (
	kod VARCHAR(50) NOT NULL
);

CREATE TABLE IF NOT EXISTS pm_cust_warunki_platnosci (
	warunek VARCHAR(50) NOT NULL
);

CREATE TABLE IF NOT EXISTS pm_cust_kraj (
	klucz_kraju VARCHAR(10) NOT NULL
);

CREATE TABLE IF NOT EXISTS pm_cust_waluty (
	kod_iso VARCHAR(10) NOT NULL
);

-- Materials of the plants and their unit of measure
CREATE TABLE IF NOT EXISTS pm_cust_materialy (
	nr_materialu VARCHAR(50) NOT NULL,
	nazwa_materialu VARCHAR(255),
	jednostka VARCHAR(20),
	zaklad VARCHAR(50)
);

-- Vendors and customers, per business unit (jedn_gosp); grupa_kont A550: farmers
CREATE TABLE IF NOT EXISTS pm_cust_kontrahent (
	nr_kontrahenta_sap VARCHAR(50) NOT NULL,
	jedn_gosp VARCHAR(50),
	grupa_kont VARCHAR(20),
	nazwa VARCHAR(255),
	nip VARCHAR(50),
	ulica VARCHAR(255),
	miasto VARCHAR(255),
	kod_pocztowy VARCHAR(20),
	kraj VARCHAR(10)
);

-- Cost centres (owner: the user whose UserTable.number is wlasciciel_id) and their department
CREATE TABLE IF NOT EXISTS pm_cust_mpk (
	nr_mpk VARCHAR(50) NOT NULL,
	nazwa VARCHAR(255),
	dzial_gosp VARCHAR(50),
	wlasciciel_id VARCHAR(50)
);

-- WBS elements (el_psp) with their owners' logins and the farmer they belong to
CREATE TABLE IF NOT EXISTS pm_cust_psp (
	el_psp VARCHAR(50) NOT NULL,
	oznaczenie VARCHAR(255),
	dzial_gosp VARCHAR(50),
	nr_rolnika VARCHAR(50),
	servman_usrnam VARCHAR(100),
	pyramid_usrnam VARCHAR(100)
);

-- Internal orders (zlecenia CO), settled to a cost centre or a WBS element
CREATE TABLE IF NOT EXISTS pm_cust_zlecenia (
	nr_zlec VARCHAR(50) NOT NULL,
	opis VARCHAR(255),
	nr_mpk VARCHAR(50),
	element_psp VARCHAR(50),
	dzial_gosp VARCHAR(50)
);

-- Storage locations of the plants
CREATE TABLE IF NOT EXISTS pm_cust_zaklad_sklad (
	zaklad VARCHAR(50) NOT NULL,
	sklad VARCHAR(50) NOT NULL,
	opis_skladu VARCHAR(255)
);

-- Types of account assignment (status_wf 'Y' or 'Agri': offered to the agri processes)
CREATE TABLE IF NOT EXISTS pm_cust_typ_dekretacji (
	typ_dekretacja VARCHAR(10) NOT NULL,
	oznaczenie VARCHAR(255),
	status_wf VARCHAR(10)
);

-- Business units with their plants, for contracts
CREATE TABLE IF NOT EXISTS pm_cust_jednZakUmowy (
	jednostka_symbol VARCHAR(50) NOT NULL,
	jednostka_opis VARCHAR(255),
	zaklad_symbol VARCHAR(50),
	zaklad_opis VARCHAR(255)
);

-- ---------------------------------------------------------------------------------------------
-- Documents replicated from SAP; status_wf is set once the workflow has handled the row
-- ---------------------------------------------------------------------------------------------
-- Invoices: header, lines, SAP's messages; pm_cust_statusy describes the statuses
CREATE TABLE IF NOT EXISTS pm_cust_fakt_naglowek (
	id BIGINT IDENTITY PRIMARY KEY,
	nr_faktury_sap VARCHAR(50) NOT NULL,
	rok_fiskalny VARCHAR(4) NOT NULL,
	status VARCHAR(50),
	status_wf VARCHAR(50),
	kwota_brutto VARCHAR(50),
	waluta VARCHAR(10),
	warunki_platnosci VARCHAR(50),
	forma_platnosci VARCHAR(50),
	nota VARCHAR(4000)
);

CREATE TABLE IF NOT EXISTS pm_cust_fakt_pozycje (
	id BIGINT IDENTITY PRIMARY KEY,
	nr_faktury_sap VARCHAR(50) NOT NULL,
	rok_fiskalny VARCHAR(4) NOT NULL,
	nr_pozycji VARCHAR(10),
	nr_materialu VARCHAR(50),
	opis_materialu VARCHAR(255),
	ilosc VARCHAR(50),
	jednostka VARCHAR(20),
	wart_netto VARCHAR(50),
	kod_podatku VARCHAR(10),
	dekretacja VARCHAR(10),
	nr_mpk VARCHAR(50),
	element_psp VARCHAR(50),
	nr_zlecenia VARCHAR(50),
	konto_kg VARCHAR(50),
	zamowienie VARCHAR(50),
	poz_zamow VARCHAR(10)
);

CREATE TABLE IF NOT EXISTS pm_cust_fakt_komunikaty (
	nr_faktury_sap VARCHAR(50) NOT NULL,
	rok_fiskalny VARCHAR(4) NOT NULL,
	komunikaty VARCHAR(4000)
);

CREATE TABLE IF NOT EXISTS pm_cust_statusy (
	status VARCHAR(50) NOT NULL,
	opis VARCHAR(255)
);

-- Purchase requisitions (nr_dok, nr_poz) and their statuses in SAP
CREATE TABLE IF NOT EXISTS pm_cust_zapotrzebowanie (
	id BIGINT IDENTITY PRIMARY KEY,
	nr_dok VARCHAR(50) NOT NULL,
	nr_poz VARCHAR(10),
	status VARCHAR(50),
	status_wf VARCHAR(50),
	opis VARCHAR(255),
	zamkniete VARCHAR(10),
	usuniete VARCHAR(10)
);

-- Purchase orders (lines), the requisition line they come from, the vendor and the ordering
-- user (uzytkownik); zaliczka 'M': the order takes an advance payment of kwota_zaliczki
CREATE TABLE IF NOT EXISTS pm_cust_zamowienia (
	id BIGINT IDENTITY PRIMARY KEY,
	nr_zamowienia VARCHAR(50) NOT NULL,
	nr_pozycji VARCHAR(10),
	nr_zapotrz VARCHAR(50),
	nr_poz_zapotrz VARCHAR(10),
	status_wf VARCHAR(50),
	ilosc VARCHAR(50),
	jednostka VARCHAR(20),
	wartosc_netto VARCHAR(50),
	waluta VARCHAR(10),
	nr_dostawcy VARCHAR(50),
	zaklad_dost VARCHAR(50),
	zamkniete VARCHAR(10),
	uzytkownik VARCHAR(100),
	zaliczka VARCHAR(10),
	kwota_zaliczki VARCHAR(50),
	jedn_gosp VARCHAR(50),
	zaklad VARCHAR(50),
	warunki_platnosci VARCHAR(50),
	forma_platnosci VARCHAR(50),
	nr_noty VARCHAR(50),
	nr_specyfikacji VARCHAR(50),
	nr_umowy VARCHAR(50)
);

-- Notice data of the archived contracts (status 'X': the contract has been closed)
CREATE TABLE IF NOT EXISTS pm_cust_wypowiedzenie_umowy (
	id_umowy VARCHAR(50) NOT NULL,
	data_do VARCHAR(10),
	wypowiedzenie_okres VARCHAR(50),
	wypowiedzenie_liczba VARCHAR(10),
	status VARCHAR(10)
);

-- ---------------------------------------------------------------------------------------------
-- Messages, configurable data chooser queries, SAP web service accounts
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS pm_cust_komunikaty (
	klucz VARCHAR(50) NOT NULL PRIMARY KEY,
	komunikat VARCHAR(4000)
);

-- A data chooser's query by key: type 'N' without, 'C' with what the user typed (:val)
CREATE TABLE IF NOT EXISTS pm_cust_query (
	datakey VARCHAR(100) NOT NULL,
	type VARCHAR(1) NOT NULL,
	query VARCHAR(8000) NOT NULL
);

CREATE TABLE IF NOT EXISTS pm_cust_columns (
	datakey VARCHAR(100) NOT NULL,
	column_name VARCHAR(100) NOT NULL,
	column_type VARCHAR(50)
);

CREATE TABLE IF NOT EXISTS pm_cust_ws_klient (
	typ VARCHAR(50) NOT NULL,
	uzytkownik VARCHAR(100),
	haslo VARCHAR(100)
);

-- ---------------------------------------------------------------------------------------------
-- AMX forms' tables: applications per plant, payers of the correction tasks
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS pm_amx_aplikacje (
	kol_aplikacje_Zaklad VARCHAR(50),
	kol_aplikacje_ZatwierdzajacyIT VARCHAR(100),
	kol_aplikacje_OpiekunIT VARCHAR(100),
	kol_aplikacje_WlascicielBiznesowy VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS pm_amx_zadkor_platnik (
	kol_zadkor_NumerSap VARCHAR(50),
	kol_zadkor_Odpowiedzialna VARCHAR(100)
);

-- ---------------------------------------------------------------------------------------------
-- Process index tables pm_idx_<processDefinitionId>: one row per process, a column per process
-- variable of the same name (the engine fills them when a process context is written); where a
-- table holds dynamic table columns (t1_..., t2_...), one row per line of the table, with its cells
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS pm_idx_ax_fakt (
	processId VARCHAR(100) NOT NULL,
	id_dokumentu VARCHAR(100),
	id_maila VARCHAR(255),
	nr_faktury VARCHAR(100),
	nr_faktury_sap VARCHAR(50),
	rok_fiskalny VARCHAR(4),
	typ_faktury VARCHAR(50),
	wybor_procesu VARCHAR(100),
	status_procesu VARCHAR(100),
	dzialanie VARCHAR(100),
	wartosc_netto DOUBLE,
	t1_nr_zamowienia VARCHAR(4000),
	nr_dostawcy_sap VARCHAR(50),
	nazwa_dostawcy VARCHAR(255),
	nip_dostawcy_sap VARCHAR(50),
	ulica VARCHAR(255),
	miasto VARCHAR(255),
	kod_pocztowy VARCHAR(20),
	kraj VARCHAR(10),
	osoba_odpowiedzialna VARCHAR(255),
	osoba_odpowiedzialna_login VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS pm_idx_agri_fakt (
	processId VARCHAR(100) NOT NULL,
	id_dokumentu VARCHAR(100),
	nr_faktury VARCHAR(100),
	nr_faktury_sap VARCHAR(50),
	rok_fiskalny VARCHAR(4),
	typ_faktury VARCHAR(50),
	wybor_procesu VARCHAR(100),
	status_procesu VARCHAR(100),
	dzialanie VARCHAR(100),
	wartosc_netto DOUBLE,
	t1_nr_zamowienia VARCHAR(4000),
	nr_dostawcy_sap VARCHAR(50),
	nazwa_dostawcy VARCHAR(255),
	nip_dostawcy_sap VARCHAR(50),
	ulica VARCHAR(255),
	miasto VARCHAR(255),
	kod_pocztowy VARCHAR(20),
	kraj VARCHAR(10),
	osoba_odpowiedzialna VARCHAR(255),
	osoba_odpowiedzialna_login VARCHAR(100),
	nr_pracownika_sap VARCHAR(50),
	dokonujacy_zakupu_gotowkowego VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS pm_idx_ax_zapot (
	processId VARCHAR(100) NOT NULL,
	nr_zapotrzebowania_sap VARCHAR(50),
	t1_numer_pozycji VARCHAR(4000),
	t1_status_linii VARCHAR(4000),
	t1_zmiana_sap VARCHAR(4000)
);

CREATE TABLE IF NOT EXISTS pm_idx_agri_zapot (
	processId VARCHAR(100) NOT NULL,
	nr_zapotrzebowania_sap VARCHAR(50),
	tworzacy_zapotrzebowanie_login VARCHAR(100),
	zapotrzebowanie_dla_login VARCHAR(100),
	t1_numer_pozycji VARCHAR(4000),
	t1_status_linii VARCHAR(4000),
	t1_zmiana_sap VARCHAR(4000),
	t1_grupa_dekretacji VARCHAR(4000),
	t1_indeks VARCHAR(4000)
);

CREATE TABLE IF NOT EXISTS pm_idx_ax_przyj (
	processId VARCHAR(100) NOT NULL,
	numer_zamowienia VARCHAR(50),
	tworzacy_zapotrzebowanie VARCHAR(255),
	tworzacy_zapotrzebowanie_login VARCHAR(100),
	t2_status_linii VARCHAR(4000)
);

CREATE TABLE IF NOT EXISTS pm_idx_agri_przyj (
	processId VARCHAR(100) NOT NULL,
	numer_zamowienia VARCHAR(50),
	t2_numer_linii_zamowienia_sap VARCHAR(4000)
);

CREATE TABLE IF NOT EXISTS pm_idx_ax_zadkor (
	processId VARCHAR(100) NOT NULL PRIMARY KEY,
	zo_numer_faktury VARCHAR(100),
	zo_numer_platnika_sap VARCHAR(50)
);

-- Contracts: the box a scanned contract went into, the person responsible for it, the process's link
CREATE TABLE IF NOT EXISTS pm_idx_ax_umowy (
	processId VARCHAR(100) NOT NULL PRIMARY KEY,
	id_umowy VARCHAR(50),
	id_pudla VARCHAR(50),
	osoba_odpowiedzialna_login VARCHAR(100),
	link VARCHAR(1000)
);

-- ---------------------------------------------------------------------------------------------
-- Views
-- ---------------------------------------------------------------------------------------------
-- Purchase orders with their vendor, as the invoice form takes them over
CREATE VIEW IF NOT EXISTS pm_cust_v_zamowienia AS
SELECT z.nr_zamowienia, z.nr_dostawcy, k.nazwa, k.nip, z.waluta, k.grupa_kont, k.kraj, k.miasto, k.ulica,
	z.warunki_platnosci AS warunki_platnosci_jednostka, k.kod_pocztowy, z.jedn_gosp AS jednostka, z.zaklad,
	z.forma_platnosci, z.nr_noty, z.nr_specyfikacji, z.nr_umowy
FROM pm_cust_zamowienia z
LEFT JOIN pm_cust_kontrahent k ON k.nr_kontrahenta_sap = z.nr_dostawcy AND k.jedn_gosp = z.jedn_gosp;

-- Users by area: the organizational unit of their position is the area (obszar), its higher unit
-- the plant (zaklad), and that one's higher unit the business unit (jednostka)
CREATE VIEW IF NOT EXISTS pm_cust_v_obszary AS
SELECT COALESCE(NULLIF(TRIM(CONCAT(u.firstname, ' ', u.lastname)), ''), u.userid) AS username, u.userid,
	o.name AS nazwa_obszaru, z.id AS zaklad_symbol, j.id AS jednostka_symbol
FROM UserTable u
JOIN pm_positions p ON p.userid = u.userid
JOIN pm_orgunits o ON o.id = p.orgunitid
LEFT JOIN pm_orgunits z ON z.id = o.higherunitid
LEFT JOIN pm_orgunits j ON j.id = z.higherunitid;

-- The same for the agri plants
CREATE VIEW IF NOT EXISTS pm_cust_v_obszary_agri AS
SELECT * FROM pm_cust_v_obszary WHERE zaklad_symbol IN (SELECT zaklad FROM pm_cust_zaklad_dzial_agri);

-- Users with the unit of their position (ouname) and the highest unit above it (highestouname)
CREATE VIEW IF NOT EXISTS pm_cust_v_uzytkownik AS
SELECT p.userid, o.name AS ouname, COALESCE(j.name, z.name, o.name) AS highestouname
FROM pm_positions p
JOIN pm_orgunits o ON o.id = p.orgunitid
LEFT JOIN pm_orgunits z ON z.id = o.higherunitid
LEFT JOIN pm_orgunits j ON j.id = z.higherunitid;

-- Scanned contracts and the box they went into
CREATE VIEW IF NOT EXISTS pm_cust_v_skanowanie_umowy AS
SELECT id_umowy, id_pudla FROM pm_idx_ax_umowy WHERE id_pudla IS NOT NULL AND id_pudla <> '';

-- Contracts still open whose validity (data_do, yyyy-MM-dd) has ended
CREATE VIEW IF NOT EXISTS pm_cust_v_zamkniecie_umowy AS
SELECT id_umowy FROM pm_cust_wypowiedzenie_umowy
WHERE COALESCE(status, '') = '' AND data_do LIKE '____-__-__' AND CAST(data_do AS DATE) < CURRENT_DATE;

-- Contracts still open whose last day to give notice (data_do less the notice period) is today,
-- with their process, the e-mail of the person responsible and the link of the process
CREATE VIEW IF NOT EXISTS pm_cust_v_wygasniecie_umowy AS
SELECT w.id_umowy, u.processId, us.email AS osoba_odpowiedzialna, u.link
FROM pm_cust_wypowiedzenie_umowy w
JOIN pm_idx_ax_umowy u ON u.id_umowy = w.id_umowy
JOIN UserTable us ON us.userid = u.osoba_odpowiedzialna_login
WHERE COALESCE(w.status, '') = '' AND w.data_do LIKE '____-__-__'
	AND CURRENT_DATE = CASE
		WHEN LOWER(w.wypowiedzenie_okres) LIKE 'd%' THEN DATEADD(DAY, -CAST(COALESCE(NULLIF(w.wypowiedzenie_liczba, ''), '0') AS INT), CAST(w.data_do AS DATE))
		WHEN LOWER(w.wypowiedzenie_okres) LIKE 't%' THEN DATEADD(WEEK, -CAST(COALESCE(NULLIF(w.wypowiedzenie_liczba, ''), '0') AS INT), CAST(w.data_do AS DATE))
		WHEN LOWER(w.wypowiedzenie_okres) LIKE 'r%' OR LOWER(w.wypowiedzenie_okres) LIKE 'l%' THEN DATEADD(YEAR, -CAST(COALESCE(NULLIF(w.wypowiedzenie_liczba, ''), '0') AS INT), CAST(w.data_do AS DATE))
		ELSE DATEADD(MONTH, -CAST(COALESCE(NULLIF(w.wypowiedzenie_liczba, ''), '0') AS INT), CAST(w.data_do AS DATE)) END;

-- ---------------------------------------------------------------------------------------------
-- Functions (com.talrarex.util.extension.P0039.SqlFunctions)
-- ---------------------------------------------------------------------------------------------
CREATE SCHEMA IF NOT EXISTS dbo;
CREATE ALIAS IF NOT EXISTS dbo.Split FOR 'com.talrarex.util.extension.P0039.SqlFunctions.split';
CREATE ALIAS IF NOT EXISTS dbo.ZamowieniaEksportNr1 FOR 'com.talrarex.util.extension.P0039.SqlFunctions.zamowieniaEksportNr1';
CREATE ALIAS IF NOT EXISTS dbo.ZamowieniaEksportNr2 FOR 'com.talrarex.util.extension.P0039.SqlFunctions.zamowieniaEksportNr2';
CREATE ALIAS IF NOT EXISTS sp_updateOrderStatus FOR 'com.talrarex.util.extension.P0039.SqlFunctions.updateOrderStatus';
