package eu.fenvatia.ftp4elo;

import java.io.File;
import java.io.IOException;

/**
 * An ELO repository that import jobs hand their files to.
 */
public interface ELOFtpRepository {
	ELOFtpUserManager getUserManager();

	void importFile(File file) throws IOException;
}
