/*
 * Stand-in for the PlusWorkflow server's document class service.
 */
package com.valdador.pwfl.archive;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DocumentClassService {

	/** The class of that name with its indexes (always loaded), or null when there is none. */
	public DocumentClass getDocumentClass(String name, String... relations) {
		try (Connection con = ArchiveStore.connect();
				PreparedStatement ps = con.prepareStatement(
						"SELECT id FROM pm_docclasses WHERE docClassName = ? ORDER BY id")) {
			ps.setString(1, name);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				Long id = rs.getLong(1);
				ArchiveStore.classTable(con, id);
				return new DocumentClass(id, ArchiveStore.indexes(con, id));
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}
}
